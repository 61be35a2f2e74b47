/*
 * Builds the history search field with an add button whose dropdown holds both actions and a
 * project filter. RecordingSearchField passes the text and callbacks to RecorderSearchField and
 * puts HistoryAddMenu in its trailing slot. HistoryAddMenu keeps two local flags: whether the menu
 * is open, and whether it shows the project list or the action list. Every action closes the menu
 * before calling its callback, except the project selector, which swaps the menu's contents in
 * place.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/**
 * The caller owns the query text and the current project. Every callback defaults to a no-op, and
 * leaving onPasteVideoLink null hides the paste item.
 */
@Composable
fun RecordingSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    onSettings: () -> Unit = {},
    onImport: () -> Unit = {},
    project: String? = null,
    projects: List<String> = emptyList(),
    onProjectSelected: (String?) -> Unit = {},
    onManageProjects: () -> Unit = {},
    onPasteVideoLink: (() -> Unit)? = null,
) {
    RecorderSearchField(
        value = value,
        onValueChange = onValueChange,
        label = stringResource(R.string.history_search_hint),
        trailing = {
            HistoryAddMenu(
                project = project,
                projects = projects,
                onProjectSelected = onProjectSelected,
                onSettings = onSettings,
                onImport = onImport,
                onManageProjects = onManageProjects,
                onPasteVideoLink = onPasteVideoLink,
            )
        },
    )
}

@Composable
private fun HistoryAddMenu(
    project: String?,
    projects: List<String>,
    onProjectSelected: (String?) -> Unit,
    onSettings: () -> Unit,
    onImport: () -> Unit,
    onManageProjects: () -> Unit,
    onPasteVideoLink: (() -> Unit)?,
) {
    // Whether the dropdown is open. Only the add button sets it true; every item click except the
    // project selector sets it false.
    var expanded by remember { mutableStateOf(false) }
    // Chooses between the action list and the project list inside the same open menu.
    var selectingProject by remember { mutableStateOf(false) }

    Box {
        // Resetting selectingProject before opening makes the menu always start on the action
        // list. Dismissing the menu only clears expanded, so without this reset it could reopen on
        // the project list.
        RecorderIconButton(
            onClick = {
                selectingProject = false
                expanded = true
            },
        ) {
            Icon(Icons.Rounded.Add, contentDescription = stringResource(R.string.add_action))
        }
        // In project mode the rows map null to all, "" to unassigned, then each non-blank distinct
        // name to itself. For example, projects ["A", " ", "A", "B"] give All, Unassigned, A, B.
        // The All row's check mark uses isNoProjectFilter rather than plain equality.
        RecorderDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // While picking a project the menu lists the project filters instead of the actions
            if (selectingProject) {
                (listOf(
                    null to stringResource(R.string.project_all),
                    "" to stringResource(R.string.project_unassigned),
                ) + projects
                    .filter { it.isNotBlank() }
                    .distinct()
                    .map { it to it })
                    .forEach { (value, name) ->
                        RecorderDropdownMenuItem(
                            text = {
                                val selected = if (value == null) project.isNoProjectFilter() else project == value
                                Text(projectLabel(name, selected))
                            },
                            onClick = {
                                expanded = false
                                onProjectSelected(value)
                            },
                        )
                    }
            } else {
                RecorderDropdownMenuItem(
                    text = { Text(stringResource(R.string.import_external_audio)) },
                    onClick = {
                        expanded = false
                        onImport()
                    },
                )
                // This item appears only when a paste handler is supplied.
                if (onPasteVideoLink != null) {
                    RecorderDropdownMenuItem(
                        text = { Text(stringResource(R.string.paste_video_link)) },
                        onClick = {
                            expanded = false
                            onPasteVideoLink()
                        },
                    )
                }
                // This item leaves expanded true. Setting selectingProject recomposes the open
                // menu with the project rows instead of closing it.
                RecorderDropdownMenuItem(
                    text = { Text(projectSelectorLabel(project)) },
                    onClick = {
                        selectingProject = true
                    },
                )
                RecorderDropdownMenuItem(
                    text = { Text(stringResource(R.string.manage_projects)) },
                    onClick = {
                        expanded = false
                        onManageProjects()
                    },
                )
                RecorderDropdownMenuItem(
                    text = { Text(stringResource(R.string.settings_title)) },
                    onClick = {
                        expanded = false
                        onSettings()
                    },
                )
            }
        }
    }
}

/** Only a null project means no project filter; "" filters the unassigned records. */
private fun String?.isNoProjectFilter(): Boolean = this == null

/** A project row in the filter list, with a check mark in front of the current one. */
private fun projectLabel(name: String, selected: Boolean): String = if (selected) "✓ $name" else name

/** The action that opens the project list, naming the current filter the way ProjectPicker does. */
@Composable
private fun projectSelectorLabel(project: String?): String {
    val label = project?.ifBlank { stringResource(R.string.project_unassigned) } ?: stringResource(R.string.project_all)
    return "${stringResource(R.string.project_title)}: $label"
}
