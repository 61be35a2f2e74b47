/*
 * Shows a full-width button labelled with how many question records the current note scope yields,
 * and opens a dialog that edits a local draft of that scope. The draft changes through the project
 * picker, the "select records" toggle and the per-record checkboxes. It reaches model.noteScope
 * only when Apply is pressed; Cancel or dismissing the dialog throws it away.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Button showing the current note scope; opens a dialog to change it. */
@Composable
fun NoteScopeButton(model: RecorderViewModel, enabled: Boolean) {
    val scope by model.noteScope.collectAsState()
    val history by model.history.collectAsState()
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    // Keyed on scope and history, so the label's count is recomputed only when either flow emits a
    // new value.
    val count = remember(scope, history) { scope.questionRecords(history).size }
    RecorderTextButton(onClick = { open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text("${stringResource(R.string.scope_title)} · ${stringResource(R.string.scope_count, count)}")
    }
    // Everything remembered below is composed only while the dialog is open. Closing it drops that
    // state, so reopening seeds the draft from the current scope again and clears the search
    // query.
    if (!open) return
    // Not keyed, so a change to model.noteScope while the dialog is open does not overwrite the
    // user's draft.
    var draft by remember { mutableStateOf(scope) }
    var query by remember { mutableStateOf("") }
    val specific = draft.ids != null
    // Lists the candidates from a scope built from the draft's project alone, filtered by a
    // case-insensitive match on the trimmed query. A blank query matches every title. Not keyed on
    // ids, so ticking a record does not rebuild the list.
    val projectRecords = remember(history, draft.project, query) {
        NoteScope(draft.project).questionRecords(history)
            .filter { overviewRecordTitle(it).contains(query.trim(), ignoreCase = true) }
    }
    // Keyed on the whole draft, so every toggle refreshes this count.
    val selectedCount = remember(draft, history) { draft.questionRecords(history).size }

    RecorderAlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            RecorderTextButton(onClick = {
                model.noteScope.value = draft
                open = false
            }) { Text(stringResource(R.string.apply)) }
        },
        title = { Text(stringResource(R.string.scope_title)) },
        dismissButton = {
            RecorderTextButton(onClick = { open = false }) { Text(stringResource(R.string.cancel)) }
        },
        text = {
            LazyColumn(
                modifier = Modifier.heightIn(max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { Text(stringResource(R.string.scope_desc), style = MaterialTheme.typography.bodySmall) }
                item {
                    // Merges the saved projects with every project that appears in history,
                    // recomputed on each composition of this item.
                    val projects = NotebookPreferences(context).projects() + history.map { it.recipe.project }
                    // Choosing a project replaces the draft with a fresh NoteScope and clears the
                    // query, so record ids picked under the previous project are not carried over.
                    ProjectPicker(
                        value = draft.project,
                        projects = projects,
                        onSelect = { p -> draft = NoteScope(project = p); query = "" },
                        allowAll = true,
                    )
                }
                item {
                    // The whole row is toggleable, so tapping the label also works. Turning it on
                    // sets ids to an empty set, which selects nothing yet; turning it off sets ids
                    // to null and discards any picks.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .toggleable(
                                value = specific,
                                onValueChange = { on -> draft = draft.copy(ids = if (on) emptySet() else null) },
                                role = Role.Checkbox,
                            )
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With onCheckedChange null, the checkbox only displays the state and the
                        // row's toggleable handles the click.
                        Checkbox(checked = specific, onCheckedChange = null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.scope_select_records), modifier = Modifier.weight(1f))
                    }
                }
                item {
                    Text(stringResource(R.string.scope_count, selectedCount))
                }
                if (specific) {
                    item {
                        OutlinedTextField(
                            query,
                            { query = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text(stringResource(R.string.scope_search)) },
                        )
                    }
                    // Shown when the project has no question records or none of them match the
                    // query.
                    if (projectRecords.isEmpty()) {
                        item { Text(stringResource(R.string.scope_no_records), style = MaterialTheme.typography.bodySmall) }
                    }
                }
                if (specific) {
                    // Keyed by record id so each row keeps its identity as the filter changes. Ids
                    // are added to or removed from a set, for example {3} becomes {3, 5} when 5 is
                    // ticked and {5} when 3 is then unticked. Ticked ids hidden by the filter stay
                    // in the draft and still count.
                    items(projectRecords, key = { it.id }) { rec ->
                        val checked = (draft.ids ?: emptySet()).contains(rec.id)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .toggleable(
                                    value = checked,
                                    onValueChange = { on ->
                                        draft = draft.copy(
                                            ids = if (on) draft.ids.orEmpty() + rec.id else draft.ids.orEmpty() - rec.id,
                                        )
                                    },
                                    role = Role.Checkbox,
                                )
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = checked, onCheckedChange = null)
                            Spacer(Modifier.width(8.dp))
                            Text(rec.labeledTopicTitle(), modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        },
    )
}
