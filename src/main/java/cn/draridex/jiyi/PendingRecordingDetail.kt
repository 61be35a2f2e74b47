/*
 * Shows a recording that is not yet transcribed: editable titles, then playback or an
 * audio-preparation progress bar, a status line and action buttons. Flags are derived each
 * recomposition from the PendingRecord, the RecorderUiState and whether AccountSession.read
 * returns null (a guest). Actions go to RecorderViewModel, and three local flags bring up the
 * usage history screen, the diagnostics dialog or the recipe dialog.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.io.resolve

@Composable
internal fun PendingRecordingDetail(
    item: PendingRecord,
    ui: RecorderUiState,
    model: RecorderViewModel,
    onBack: () -> Unit,
    onRenamed: (String) -> Unit,
    onLoginRequired: (() -> Unit)? = null,
) {
    val processing = ui.isProcessing(item)
    val progress = ui.progressFor(item)
    val context = LocalContext.current
    val guest = AccountSession.read(context) == null
    // Saved across configuration changes and reset when a different path is shown.
    var showQuota by rememberSaveable(item.path) { mutableStateOf(false) }
    // Replaces the whole detail screen with usage history; a guest never reaches it even if the
    // flag is set.
    if (!guest && showQuota) { UsageHistoryScreen({ showQuota = false }); return }
    // Summary templates are offered only to a signed-in user, for a record with no job id, not
    // processing and not quota-blocked.
    val canSummarize = !guest && item.jobId.isBlank() && !processing && !item.transcriptionQuotaBlocked
    // Keyed on canSummarize as well, so the recipe dialog closes once summarizing is no longer
    // allowed.
    var showRecipe by remember(item.path, canSummarize) { mutableStateOf(false) }
    // A guest with no onLoginRequired callback gets no response here.
    val startOrResume: () -> Unit = { if (guest) onLoginRequired?.invoke() else model.retry(item) }
    // Keyed on the error, so a new error closes a diagnostics dialog left open for the old one.
    var showDiagnostics by remember(item.path, item.error) { mutableStateOf(false) }
    // A null or blank error gives null, so errorText != null means a real error that
    // model.errorMessage has turned into display text.
    val errorText = item.error?.takeIf(String::isNotBlank)?.let(model::errorMessage)
    val sourceFile = File(item.path)
    // Audio still has to be assembled from segments or downloaded before it can be played.
    val preparingAudioSegments = (item.sourcePaths.isNotEmpty() || item.mediaUrl.isNotBlank()) && !sourceFile.isFile
    // While preparation is pending, an error hides the progress bar and goes to the status line.
    val recoveringError = preparingAudioSegments && errorText != null

    // Keys are only path and guest, so this runs again when the user signs in or out but not when
    // preparingAudioSegments alone changes for the same path.
    LaunchedEffect(item.path, guest) {
        if (!guest && preparingAudioSegments) ProcessingService.start(context)
    }
    // Runs again whenever the job id or either error field changes, so each new failure state is
    // passed to the model.
    LaunchedEffect(item.path, item.jobId, item.error, item.errorCode, guest) {
        if (!guest) model.refreshLegacyProcessingFailure(item)
    }

    RecorderStatusBar(recorderSurface)
    Column(Modifier.fillMaxSize()) {
        RecordDetailHeader(onBack)
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().background(recorderPale)
                .verticalScroll(rememberScrollState()).padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column {
                EditableRecordingSubtitle(
                    id = "pending-subtitle:${item.path}",
                    title = item.customSubtitle,
                    onSave = { model.renamePendingSubtitle(item.path, it) },
                )
                EditableMeetingTitle(
                    id = "pending:${item.path}",
                    title = item.name,
                    isNameTaken = { model.isMainTitleTaken(it, item.path) },
                    onSave = {
                        model.renamePending(item.path, it).also { renamed ->
                            if (renamed) {
                                // Both requireNotNull calls throw IllegalArgumentException if the
                                // path has no parent or audioFileName returns null.
                                val parent = requireNotNull(File(item.path).parentFile)
                                val newName = requireNotNull(audioFileName(it, File(item.path)))
                                onRenamed(parent.resolve(newName).absolutePath)
                            }
                        }
                    },
                )
            }
            if (recoveringError) {
                // The failure is shown in the status line below instead of conversion progress.
            } else if (preparingAudioSegments) {
                // With no progress yet, the bar shows 0.
                LinearProgressIndicator({ (progress?.progress ?: 0.0).toFloat() }, Modifier.fillMaxWidth())
                Text(progress?.stage ?: stringResource(R.string.processing_wait_conversion))
            } else {
                RecordingPlayback(item.path, item.marks, recording = ui.isRecording)
            }
            // The first matching case wins. For example, a record with hasNoSpeech and an error
            // shows the no-speech text, and an error hides any progress stage.
            val status = when {
                item.hasNoSpeech -> stringResource(R.string.recording_uploaded_no_speech)
                errorText != null -> errorText
                progress?.canRetryNow == true -> stringResource(R.string.processing_wait_network)
                progress != null -> progress.stage
                item.transcriptionQuotaBlocked -> stringResource(R.string.transcription_quota_saved_status)
                guest && sourceFile.isFile -> stringResource(R.string.status_recording_saved)
                !item.transcriptionConfirmed -> stringResource(R.string.transcription_not_started)
                else -> stringResource(R.string.recording_queued)
            }
            Text(status, color = recorderMuted)
            // Shown only when the mapped message differs from the raw error, so there are
            // diagnostics beyond what the status line says.
            if (!item.hasNoSpeech && errorText != null && errorText != item.error) {
                RecorderTextButton({ showDiagnostics = true }) { Text(stringResource(R.string.error_details)) }
            }
            if (processing) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
                if (progress?.canRetryNow == true) RecorderActionButton(stringResource(R.string.processing_retry_now), startOrResume)
            } else if (!item.hasNoSpeech && (guest || !item.transcriptionConfirmed || item.error.isNullOrBlank().not())) {
                if (!guest && item.transcriptionQuotaBlocked) RecorderActionButton(stringResource(R.string.usage_title), { showQuota = true })
                if (canSummarize) RecorderActionButton(stringResource(R.string.summary_template), { showRecipe = true })
                // Label priority is sign-in, then continue after a quota block, then retry after
                // an error, then start.
                RecorderActionButton(stringResource(when {
                    guest -> R.string.transcription_sign_in
                    item.transcriptionQuotaBlocked -> R.string.transcription_continue
                    item.error.isNullOrBlank().not() -> R.string.recording_retry
                    else -> R.string.transcription_start
                }), {
                    // A signed-in user with an error whose audio is still being prepared, or whose
                    // unconfirmed record has source segments, retries preparation. Every other
                    // case goes through startOrResume.
                    if (!guest && errorText != null && (preparingAudioSegments || (!item.transcriptionConfirmed && item.sourcePaths.isNotEmpty()))) {
                        model.retryPreparation(item)
                    } else startOrResume()
                })
            }
            // Saving is offered only once the audio file exists. A blank custom subtitle falls
            // back to the display name.
            if (sourceFile.isFile) {
                RecordingAudioSaveButton(sourceFile, item.customSubtitle?.takeIf(String::isNotBlank) ?: recordingDisplayName(item.name))
            }
            SavedLiveCaptionButton(item.path)
        }
    }
    // Shown only while errorText exists, so the dialog closes if the error clears.
    if (showDiagnostics && errorText != null) RecorderAlertDialog(
        onDismissRequest = { showDiagnostics = false },
        confirmButton = { RecorderTextButton({ showDiagnostics = false }) { Text(stringResource(android.R.string.ok)) } },
        title = { Text(stringResource(R.string.error_details)) },
        text = { DiagnosticErrorBody(item.error, errorText) },
        confirmRole = RecorderActionRole.NEUTRAL,
    )
    if (showRecipe && canSummarize) {
        val notebooks = NotebookPreferences(context)
        // Confirming passes the chosen recipe to configurePending and closes the dialog.
        RecipeDialog(
            recipe = item.recipe,
            projects = notebooks.projects(),
            title = R.string.summary_template,
            onDismiss = { showRecipe = false },
            onSave = { recipe -> model.configurePending(item, recipe); showRecipe = false },
        )
    }
}
