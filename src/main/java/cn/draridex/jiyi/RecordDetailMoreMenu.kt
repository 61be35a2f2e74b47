/*
 * Renders an icon button that opens a dropdown of actions for one history record: voiceprint
 * settings, regenerating the summary, translating the minutes, model parameters and project
 * assignment. Each menu item closes the menu and sets one local flag, and the matching dialog
 * below is composed while that flag is true. Confirming a dialog clears its flag and calls into
 * the view model through regenerate, minutesTranslations.start or assignProject. The view model's
 * history, uiState and translation flows are collected so labels and enabled states recompose when
 * they change. The parameters action is handed to the caller through onParameters.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun RecordDetailMoreMenu(
    record: HistoryRecord,
    model: RecorderViewModel,
    onParameters: () -> Unit,
    onLoginRequired: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Kept across recompositions and rebuilt only when the context changes; projects() is still
    // called each time a dialog composes.
    val preferences = remember(context) { NotebookPreferences(context) }
    val history by model.history.collectAsState()
    val uiState by model.uiState.collectAsState()
    val translations by model.minutesTranslations.states.collectAsState()
    // Every flag is keyed on record.id, so when a different record is shown the menu and all
    // dialogs reset to closed instead of carrying over.
    var expanded by remember(record.id) { mutableStateOf(false) }
    var showProjectPicker by remember(record.id) { mutableStateOf(false) }
    var showRecipe by remember(record.id) { mutableStateOf(false) }
    var showLanguage by remember(record.id) { mutableStateOf(false) }
    var showVoiceprints by remember(record.id) { mutableStateOf(false) }
    Box {
        RecorderIconButton(
            onClick = { expanded = true },
            content = {
                Icon(painterResource(R.drawable.ic_record_more), null)
            },
        )
        RecorderDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            RecorderDropdownMenuItem(
                text = { Text(stringResource(R.string.voiceprint_settings)) },
                onClick = {
                    expanded = false
                    showVoiceprints = true
                },
            )
            // Disabled while uiState.isProcessing is true, so regeneration cannot be started from
            // here during other processing.
            RecorderDropdownMenuItem(
                text = { Text(stringResource(R.string.regenerate_summary)) },
                onClick = {
                    expanded = false
                    showRecipe = true
                },
                enabled = !uiState.isProcessing,
            )
            // Label and enabled state read the same per-record entry; a missing entry counts as
            // not busy, so the item stays enabled and shows the translate label.
            RecorderDropdownMenuItem(
                text = {
                    val translationState = translations[record.id]
                    Text(
                        stringResource(
                            if (translationState?.busy == true) R.string.minutes_translating
                            else R.string.minutes_translate,
                        ),
                    )
                },
                onClick = {
                    expanded = false
                    showLanguage = true
                },
                enabled = translations[record.id]?.busy != true,
            )
            RecorderDropdownMenuItem(
                text = { Text(stringResource(R.string.model_parameters_short)) },
                onClick = {
                    expanded = false
                    onParameters()
                },
            )
            // Shows the record's current project, or the unassigned text when the project is
            // blank, including whitespace only.
            RecorderDropdownMenuItem(
                text = {
                    Text(
                        stringResource(R.string.project_title) + ": " +
                            record.recipe.project.ifBlank {
                                stringResource(R.string.project_unassigned)
                            },
                    )
                },
                onClick = {
                    expanded = false
                    showProjectPicker = true
                },
            )
        }
    }

    if (showVoiceprints) {
        VoiceprintDialog(record, model.voiceprints, { showVoiceprints = false })
    }

    if (showRecipe) {
        // The dialog starts from the record's existing recipe, and the confirmed recipe is passed
        // to model.regenerate after the dialog is closed.
        RecipeDialog(
            recipe = record.recipe,
            projects = preferences.projects(),
            title = R.string.regenerate_summary,
            hint = R.string.regenerate_hint,
            action = R.string.regenerate_start,
            onDismiss = { showRecipe = false },
            onSave = {
                showRecipe = false
                model.regenerate(record, it)
            },
        )
    }

    if (showLanguage) {
        LanguagePickerDialog(
            title = stringResource(R.string.minutes_translate),
            current = record.minutesLanguage,
            includeOriginal = record.minutesVersions.isNotEmpty(),
            onDismiss = { showLanguage = false },
            onSelect = { language ->
                showLanguage = false
                // A translation that does not exist yet needs a signed-in account
                if (
                    onLoginRequired != null &&
                    AccountSession.read(context) == null &&
                    language != record.minutesLanguage &&
                    language !in record.minutesVersions
                ) {
                    // Example: with a login callback, no session, current language "en" and
                    // versions ["fr"], picking "de" routes to login and starts nothing, while
                    // picking "en" or "fr" falls through to start; with no callback the check is
                    // skipped entirely.
                    onLoginRequired()
                    return@LanguagePickerDialog
                }
                model.minutesTranslations.start(record, language)
            },
        )
    }

    if (showProjectPicker) {
        // Choices are a blank entry first for unassigned, then saved projects followed by projects
        // used in history, with blanks dropped and duplicates keeping their first position.
        // Example: saved ["A"], history ["", "B", "A"] gives ["", "A", "B"].
        RecorderAlertDialog(
            onDismissRequest = { showProjectPicker = false },
            confirmButton = {
                RecorderTextButton(onClick = { showProjectPicker = false }) {
                    // This button only closes the dialog; the project changes only when a choice
                    // is tapped.
                    Text(stringResource(R.string.open))
                }
            },
            title = { Text(stringResource(R.string.project_title)) },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    (
                        listOf("") + (
                            preferences.projects() +
                                history.map { candidate -> candidate.recipe.project }
                            )
                            .filter { name -> name.isNotBlank() }
                            .distinct()
                        )
                        .forEach { project ->
                        RecorderPickerChoice(
                            selected = project == record.recipe.project,
                            title = project.ifBlank {
                                // Selection compares raw strings, so a record whose project is
                                // exactly empty marks this unassigned row, while a whitespace-only
                                // project matches no row.
                                stringResource(R.string.project_unassigned)
                            },
                            detail = "",
                            onClick = {
                                model.historyRepository.moveToProject(record.id, project)
                                showProjectPicker = false
                            },
                        )
                    }
                }
            },
            confirmRole = RecorderActionRole.NEUTRAL,
        )
    }
}
