/*
 * Renders one history entry, which can hold an uploaded record, a pending audio job or both, as a
 * RecordingListCard. Card fields come from the record first and fall back to the pending job. The
 * job's progress is read from the shared RecorderUiState. Retry, delete, categorize, open and
 * share actions go to the view model or to the callbacks passed in. The expanded area shows a
 * chapter count for some long recordings and, while a job is pending, a progress block that keeps
 * its last job so it can animate out.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * onDelete receives the removal action rather than running it, so the caller decides when to run
 * it. When guest is true, retry goes to onTranscriptionLogin instead of the view model.
 */
@Composable
internal fun HistoryMotionRow(
    row: HistoryMotionRow,
    ui: State<RecorderUiState>,
    model: RecorderViewModel,
    modifier: Modifier,
    useSubtitle: Boolean,
    onOpenRecord: (String) -> Unit,
    onDelete: (() -> Unit) -> Unit,
    guest: Boolean,
    overviewTitles: List<String> = emptyList(),
    grid: Boolean = false,
    onTranscriptionLogin: ((String) -> Unit)? = null,
    dateFormatter: RecordingCardDateFormatter? = null,
) {
    val pending = row.pending
    val record = row.record
    val isUploaded = record != null
    // False whenever there is no uploaded record, so the long-recording branches below apply only
    // to records.
    val isLongRecording = record != null && isLongRecordingForNavigation(record)
    val recordId = record?.id.orEmpty()
    // Keyed on pending and ui so a new job rebuilds the derived state. The value is null when
    // there is no pending job or the state has no progress for it.
    val progress by remember(pending, ui) {
        derivedStateOf { pending?.let { ui.value.progressFor(it) } }
    }
    // Only uploaded rows get recordBounds, tagged with the record id and a role, because a
    // pending-only row has no record id.
    val cardModifier = if (isUploaded) {
        modifier.recordBounds(recordId, "container")
    } else {
        modifier
    }
    val cardName = record?.name ?: pending?.name.orEmpty()
    val cardStartedAt = record?.startedAt ?: pending?.startedAt ?: 0L
    // Without either source the card gets start time 0 and duration -1.
    val cardDuration = record?.durationMs ?: pending?.durationMs ?: -1L
    val cardCategory = record?.category ?: pending?.category ?: RecordingCategory.OTHER
    val titleModifier = if (isUploaded) Modifier.recordBounds(recordId, "title") else Modifier
    // Guest rows hand the pending path to the login callback, which does nothing if the callback
    // or job is missing. Rows with a record reprocess the record even if a pending job also
    // exists. Otherwise the pending job is retried.
    val retryAudio: () -> Unit = {
        if (guest) {
            pending?.let { job -> onTranscriptionLogin?.invoke(job.path) }
        } else if (record != null) {
            model.reprocess(record)
        } else {
            pending?.let(model::retry)
        }
    }
    // Categorizing is offered only for uploaded, non-long records. A null value gives the card no
    // categorize action.
    val changeCategory = if (isUploaded && !isLongRecording) {
        { newCategory: RecordingCategory -> model.historyRepository.categorize(recordId, newCategory) }
    } else {
        null
    }
    // A pending-only row opens by a prefixed path, e.g. path /a.m4a gives "pending-audio:/a.m4a".
    // With neither record nor job the card gets no open action.
    val open = when {
        record != null -> { -> onOpenRecord(recordId) }
        pending != null -> { -> onOpenRecord("pending-audio:${pending.path}") }
        else -> null
    }
    // When a record exists, only the record is removed from history and any pending job is left
    // alone.
    val removeTarget: () -> Unit = {
        if (record != null) {
            model.historyRepository.remove(recordId)
        } else {
            pending?.let(model::deletePending)
        }
    }
    // The overview title is used only for long recordings. Otherwise the topic subtitle is used,
    // then the job's custom subtitle, then an empty string.
    val title = record?.recordingOverview?.title?.takeIf { isLongRecording }
        ?: record?.topicSubtitle()
        ?: pending?.customSubtitle.orEmpty()
    // Treated as finished when there is no pending job at all.
    val pendingTranscriptionFinished = pending?.let { job ->
        job.transcriptionConfirmed || job.hasNoSpeech
    } ?: true
    // The && binds before the ||, so a long recording with an overview shows a subtitle even when
    // useSubtitle is false.
    val showsSubtitle = useSubtitle || isLongRecording && record?.recordingOverview != null
    val hasAigc = !isLongRecording && record?.hasGeneratedTopic() == true
    val chapterTitles = record?.let(::isLongRecordingCard) == true
    val chapterCount = record?.recordingOverview?.entries?.size
    val timeZoneId = record?.recordingOverview?.timeZoneId
    var sharing by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The first matching case wins. For example, a job with both an error and live progress shows
    // the error message, and a job with no speech shows that status before any error.
    val detailText = when {
        pending == null -> ""
        pending.hasNoSpeech -> stringResource(R.string.recording_uploaded_no_speech_status)
        pending.error.isNotBlank() -> model.errorMessage(pending.error)
        progress?.canRetryNow == true -> stringResource(R.string.processing_wait_network)
        progress != null -> progress!!.stage
        pending.transcriptionQuotaBlocked -> stringResource(R.string.transcription_quota_saved_status)
        // Reached only when none of the earlier cases matched. A guest whose audio file exists on
        // disk sees the saved status instead of a transcription status.
        guest && File(pending.path).isFile -> stringResource(R.string.status_recording_saved)
        !pending.transcriptionConfirmed -> stringResource(R.string.transcription_not_started)
        else -> stringResource(R.string.recording_queued)
    }
    // progress == null enables the card's own detail progress. The expanded content below draws
    // its own bar only when a job has progress or is animating out.
    RecordingListCard(
        name = cardName,
        startedAt = cardStartedAt,
        durationMs = cardDuration,
        preview = detailText,
        onDelete = { onDelete(removeTarget) },
        onOpen = open,
        category = cardCategory,
        onReprocess = retryAudio,
        onCategory = changeCategory,
        modifier = cardModifier,
        titleModifier = titleModifier,
        subtitle = title,
        useSubtitle = showsSubtitle,
        transcriptionConfirmed = pendingTranscriptionFinished,
        onShareAudio = {
            if (!sharing) {
                // Set before launching so repeated taps cannot start a second share while one is
                // running.
                sharing = true
                scope.launch {
                    try {
                        try {
                            // A pending job's audio is prepared first. The record's audio path is
                            // preferred over the pending path.
                            pending?.let { PendingAudioPreparation.prepare(context, it) }
                            val audioPath = record?.audioPath ?: pending?.path.orEmpty()
                            shareRecordingAudio(context, audioPath, recordingDisplayName(cardName))
                        } catch (ex: CancellationException) {
                            // Rethrown so that coroutine cancellation is not reported as missing
                            // audio.
                            throw ex
                        } catch (err: Exception) {
                            // Any other failure, including a failed preparation, shows a toast
                            // instead of propagating.
                            TopToast.show(context.getString(R.string.error_original_audio_missing))
                        }
                    } finally {
                        // Always cleared, whether sharing succeeded, failed or was cancelled, so
                        // the share action becomes available again.
                        sharing = false
                    }
                }
            }
        },
        extra = {
            if (record != null && isLongRecording && !isLongRecordingCard(record)) {
                // Shown only for long recordings that are not long-recording cards, which have
                // their own chapter display.
                record.recordingOverview?.let { overview ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            text = stringResource(R.string.chapters_count, overview.entries.size),
                            color = recorderMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            AnimatedVisibility(
                visible = pending != null,
                enter = fadeIn(animationSpec = tween(180)) + expandVertically(animationSpec = tween(220)),
                exit = fadeOut(animationSpec = tween(120)) + shrinkVertically(animationSpec = tween(220)),
            ) {
                // Its content stays composed during the exit animation after pending turns null.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Keeps the last pending job so the exit animation still has content to show.
                    var displayedJob by remember { mutableStateOf(pending) }
                    if (pending != null) {
                        // Updates the kept job only after a successful composition. When pending
                        // becomes null, displayedJob keeps the last job for the fade-out.
                        SideEffect { displayedJob = pending }
                    }
                    displayedJob?.let { job ->
                        SavedLiveCaptionButton(job.path)
                        // Guests never get this error retry button, and jobs with no speech never
                        // get it either.
                        if (!guest && job.error.isNotBlank() && !job.hasNoSpeech) {
                            RecorderTextButton(
                                onClick = {
                                    if (!job.transcriptionConfirmed && job.sourcePaths.isNotEmpty()) {
                                        // A job whose transcription was never confirmed but that
                                        // has source paths restarts preparation instead of the
                                        // normal retry.
                                        model.retryPreparation(job)
                                    } else {
                                        model.retry(job)
                                    }
                                },
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = if (job.transcriptionConfirmed) recorderAccent else Color.White,
                                ),
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Text(stringResource(R.string.retry))
                            }
                        } else if (progress != null || pending == null) {
                            // Shown only when the progress state reports that a retry is possible
                            // now, matching the wait-for-network status text.
                            if (progress?.canRetryNow == true) {
                                RecorderTextButton(onClick = { model.retry(job) }) {
                                    Text(stringResource(R.string.retry_now))
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            val jobProgress = progress
                            // The bar is indeterminate when the stage is the local MP3 or
                            // wait-for-conversion status and no positive progress has been
                            // reported yet.
                            if (jobProgress?.stage in listOf(
                                    stringResource(R.string.status_local_mp3),
                                    stringResource(R.string.processing_wait_conversion),
                                ) && (jobProgress?.progress ?: 0.0) <= 0.0
                            ) {
                                LinearProgressIndicator(
                                    modifier = Modifier.fillMaxWidth(),
                                    color = recorderGreen,
                                )
                            } else {
                            // Once the job is gone the target is 1, so the bar fills during the
                            // exit animation. A progress of 0.4 animates to 40% over 220 ms.
                            val animatedProgress by animateFloatAsState(
                                targetValue = if (pending == null) 1f else (jobProgress?.progress ?: 0.0).toFloat(),
                                animationSpec = tween(durationMillis = 220),
                                label = "jobProgress",
                            )
                                LinearProgressIndicator(
                                    progress = { animatedProgress },
                                    modifier = Modifier.fillMaxWidth(),
                                    color = recorderGreen,
                                )
                            }
                        }
                    }
                }
            }
        },
        overviewTitles = overviewTitles,
        overviewCount = chapterCount,
        grid = grid,
        aiSubtitle = hasAigc,
        timeZoneId = timeZoneId,
        reprocessAvailable = (!guest || pending != null && onTranscriptionLogin != null) &&
            (pending == null || !pending.hasNoSpeech) &&
            record?.recordingOverview?.entries?.any { it.recordId == recordId } != false,
        transcriptionLabel = pending
            ?.takeIf { guest }
            ?.let { R.string.transcription_sign_in }
            ?: pending?.takeIf { it.transcriptionQuotaBlocked }
                ?.let { R.string.transcription_continue },
        onDeferTranscription = pending
            ?.takeIf { !guest && it.canDismissTranscriptionPin }
            ?.let { { model.dismissTranscriptionPin(it) } },
        longRecord = isLongRecording,
        overviewCategory = chapterTitles,
        dateFormatter = dateFormatter,
    )
}
