/*
 * Manages the voiceprint profiles linked to one history record, reading the profile library and
 * pending work from the controller as state. It keeps local state for the chosen transcript
 * speaker, the typed name, and which secondary dialog is open. It then draws the main dialog,
 * whose list content is built by voiceprintDialogContent. Rename, delete, help and failure dialogs
 * stack on top of it, and rename and delete are passed to the controller. While any work is
 * pending, closing, saving and deleting are blocked.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun VoiceprintDialog(record: HistoryRecord, controller: VoiceprintController, onDismiss: () -> Unit) {
    val library = controller.library.collectAsState()
    val busy by controller.busy.collectAsState()
    // Keeps only labels whose speakerReferenceIdentity matches the speaker of at least one
    // segment, so a label that no segment refers to is never offered. The list is recomputed only
    // when record.result changes.
    val labels = remember(record.result) { speakerLabels(record.result).filter { label -> record.result.segments.any { speech -> speakerReferenceIdentity(speech.speaker) == speakerReferenceIdentity(label) } } }
    // Speaker and name are keyed on record.id, so opening the dialog for another record starts
    // with an empty selection; the rename, delete and help state is not keyed this way.
    val speakerState = remember(record.id) { mutableStateOf("") }
    var speaker by speakerState
    val nameState = remember(record.id) { mutableStateOf("") }
    var name by nameState
    val renamingState = remember { mutableStateOf<VoiceprintProfile?>(null) }
    var renaming by renamingState
    val renameTextState = remember { mutableStateOf("") }
    var renameText by renameTextState
    val deletingState = remember { mutableStateOf<VoiceprintProfile?>(null) }
    var deleting by deletingState
    val helpState = remember { mutableStateOf(false) }
    var helpVisible by helpState
    // Drop a selection whose speaker no longer occurs in the transcript
    LaunchedEffect(labels) { if (speaker !in labels) { speaker = ""; name = "" } }
    // Work counts as idle only when busy is empty; any pending entry disables the actions that
    // depend on idle.
    val idle = busy.isEmpty()
    // The guard ignores dismiss requests while busy and is rebuilt when idle changes, so it never
    // acts on a stale idle value.
    val closeGuard = remember(idle, onDismiss) { { if (idle) onDismiss() } }
    RecorderAlertDialog(
        onDismissRequest = closeGuard,
        title = { Text(stringResource(R.string.voiceprint_title)) },
        text = {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxWidth().selectableGroup()
            ) {
                // The rename callback seeds renameText with the profile's current name, so the
                // field opens already filled.
                VoiceprintLazyColumnContent(labels, idle, library, controller, speakerState, nameState, record, renamingState, renameTextState, deletingState, helpState)(this)
            }
        },
        confirmButton = { RecorderTextButton(onDismiss, enabled = idle) { Text(stringResource(R.string.close)) } },
        confirmRole = RecorderActionRole.NEUTRAL,
        scrollBody = false
    )
    // Saving needs idle and a non-blank name, and the dialog closes right after handing the change
    // to the controller.
    renaming?.let { profile ->
        RecorderAlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.voiceprint_rename)) },
            text = { OutlinedTextField(renameText, { renameText = it }, label = { Text(stringResource(R.string.voiceprint_name)) }) },
            confirmButton = { RecorderTextButton({ controller.rename(profile, renameText); renaming = null }, enabled = idle && renameText.isNotBlank()) { Text(stringResource(R.string.voiceprint_save)) } },
            dismissButton = { RecorderTextButton({ renaming = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }
    // Deletion is confirmed here before controller.delete is called, after which the dialog
    // closes.
    deleting?.let { profile ->
        RecorderAlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.voiceprint_delete)) },
            text = { Text(stringResource(R.string.voiceprint_delete_confirm, profile.name)) },
            confirmButton = { RecorderTextButton({ controller.delete(profile); deleting = null }, enabled = idle) { Text(stringResource(R.string.voiceprint_delete)) } },
            dismissButton = { RecorderTextButton({ deleting = null }) { Text(stringResource(R.string.cancel)) } },
            confirmRole = RecorderActionRole.DANGER
        )
    }
    if (helpVisible) RecorderHelpDialog(stringResource(R.string.voiceprint_title), stringResource(R.string.voiceprint_help_body)) { helpVisible = false }
    // Only the first failure whose owner is "voiceprint" is shown; failures with other owners are
    // left for other screens.
    val voiceprintFailure = RecorderFeedback.failures.collectAsState().value.firstOrNull { failure -> failure.owner == "voiceprint" }
    if (voiceprintFailure != null) {
        // Dismissal goes through RecorderFeedback by owner, which takes this dialog away once the
        // failure leaves the collected list.
        val dismiss = remember(voiceprintFailure) { { RecorderFeedback.dismiss(voiceprintFailure.owner) } }
        RecorderAlertDialog(
            onDismissRequest = dismiss,
            title = { Text(stringResource(R.string.voiceprint_action_failed_title)) },
            text = { DiagnosticErrorBody(voiceprintFailure.detail, voiceprintFailure.summary) },
            confirmButton = { RecorderTextButton(dismiss) { Text(stringResource(R.string.close)) } },
            scrollBody = true,
            confirmRole = RecorderActionRole.NEUTRAL
        )
    }
}
