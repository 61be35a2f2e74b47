/*
 * Shows a dialog that edits a recording overview entry's name and, when an entry is given, its
 * chapter kind and importance. Local state starts from the passed value and entry and is rebuilt
 * on each recomposition into a cleaned name, its length and a changed flag. These values gate the
 * confirm button. Saving runs onSave inside a coroutine, and a false result swaps the editor for a
 * separate failure dialog until that dialog is dismissed.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun RecordingOverviewEditDialog(
    @StringRes titleRes: Int,
    @StringRes labelRes: Int,
    value: String,
    limit: Int,
    entry: RecordingOverviewEntry? = null,
    onDismiss: () -> Unit,
    onSave: (String, ChapterKind?, RecordingImportance?) -> Boolean,
) {
    var name by rememberSaveable { mutableStateOf(value) }
    // Kind and importance are held as enum names rather than enum values so rememberSaveable can
    // store them as plain strings; they are turned back with valueOf when saving.
    var kind by rememberSaveable { mutableStateOf(entry?.kind?.name) }
    var importance by rememberSaveable { mutableStateOf(entry?.importance?.name) }
    // Plain remember, so the failure flag, the failure message id and the saving flag reset after
    // a configuration change, while the edited fields survive it.
    var failure by remember { mutableStateOf(false) }
    var failureRes by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val clean = cleanRecordingSubtitle(name)
    // Length in code points, so characters outside the BMP count once
    val length = clean.codePointCount(0, clean.length)
    // Compared against the cleaned text, so the result depends on cleanRecordingSubtitle;
    // reselecting the original kind or importance makes the flag false again.
    val changed = clean != value ||
        kind != entry?.kind?.name ||
        importance != entry?.importance?.name

    // While failure is set, only this dialog is composed, because the early return skips the
    // editor; closing it clears the flag and the editor reappears with its saved fields.
    if (failure) {
        RecorderAlertDialog(
            onDismissRequest = { failure = false },
            confirmButton = {
                RecorderTextButton(onClick = { failure = false }) { Text("") }
            },
            title = { Text(stringResource(titleRes)) },
            text = { Text("") },
        )
        return
    }

    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RecorderTextButton(
                onClick = {
                    scope.launch {
                        // Disables both buttons while onSave is running; it is reset whether or
                        // not the save succeeds.
                        saving = true
                        failureRes = 0
                        // The cleaned text is sent, not the raw field, and kind and importance are
                        // null when nothing is selected.
                        val saved = onSave(
                            clean,
                            kind?.let { ChapterKind.valueOf(it) },
                            importance?.let { RecordingImportance.valueOf(it) },
                        )
                        saving = false
                        if (!saved) {
                            failure = true
                        }
                    }
                },
                enabled = length in 1..limit && changed && !saving,
            ) { Text("") }
        },
        dismissButton = {
            RecorderTextButton(onClick = onDismiss, enabled = !saving) { Text("") }
        },
        title = { Text(stringResource(titleRes)) },
        text = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 450.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Typing clears failureRes so a shown error message drops back to the limit hint.
                OutlinedTextField(
                    value = name,
                    onValueChange = {
                        name = it
                        failureRes = 0
                    },
                    label = { Text(stringResource(labelRes)) },
                    supportingText = {
                        Text(if (failureRes != 0) stringResource(failureRes) else limit.toString())
                    },
                    isError = failureRes != 0 || length !in 1..limit,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Without an entry, the choice lists are hidden and kind and importance keep their
                // initial null, so onSave always receives null for both.
                if (entry != null) {
                    Text(stringResource(R.string.chapters_kind), style = MaterialTheme.typography.titleSmall)
                    Column(Modifier.selectableGroup()) {
                        // Rows follow the declaration order of ChapterKind.entries; the selection
                        // matches by name.
                        ChapterKind.entries.forEach { choice ->
                            OverviewEditChoice(stringResource(choice.titleRes), kind == choice.name) { kind = choice.name }
                        }
                    }
                    Text(stringResource(R.string.chapters_importance), style = MaterialTheme.typography.titleSmall)
                    Column(Modifier.selectableGroup()) {
                        RecordingImportance.entries.forEach { choice ->
                            OverviewEditChoice(stringResource(choice.titleRes), importance == choice.name) { importance = choice.name }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Draws one radio row whose whole surface is the click target.
 */
@Composable
private fun OverviewEditChoice(title: String, selected: Boolean, onSelect: () -> Unit) {
    // The minimum height of 48dp keeps each row tall enough to tap easily.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(selected = selected, onClick = onSelect, role = Role.RadioButton)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The onClick is null, so the Row's selectable modifier handles the tap and accessibility
        // treats the row as a single radio button.
        RadioButton(selected = selected, onClick = null)
        Text(title, Modifier.weight(1f))
    }
}
