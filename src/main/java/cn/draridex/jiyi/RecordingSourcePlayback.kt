/*
 * Chooses which copy of a recording's audio to offer and shows local playback, a card download
 * button or a card reconnect button. The source comes from explicit keys when both are given,
 * otherwise from the path. A non-empty local file wins; otherwise a synced copy held in the
 * synchronizer store is used. Whether a local file exists and whether the card holds the recording
 * together give one availability value, which picks the hint text and the action. Card state is
 * collected as a flow, so the view recomposes when the card connects, lists files or finishes a
 * sync.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun RecordingSourcePlayback(
    path: String,
    marks: List<Long>,
    segments: List<TimedSpeech>,
    recording: Boolean,
    transcriptModifier: Modifier,
    sourceKey: String = "",
    deviceKey: String = "",
    cardOverride: RecordingCardModel? = null,
    audioStartMs: Long = 0L,
    audioDurationMs: Long = -1L,
    showAvailabilityHint: Boolean = true,
    onSpeakerChange: ((String) -> Unit)? = null,
) {
    val context: Context = LocalContext.current
    // A supplied card model always wins; otherwise the application-wide session is fetched once
    // and kept by remember, so recomposition does not fetch it again.
    val model = cardOverride ?: remember {
        RecordingCardSession.get(context.applicationContext as Application)
    }
    val detail by model.state.collectAsState()
    // Keyed on path and both keys, so the source is rebuilt only when one of them changes; a blank
    // key in either slot falls back to the path, which may give null and then skip the store
    // lookup.
    val source = remember(path, sourceKey, deviceKey) {
        if (sourceKey.isNotBlank() && deviceKey.isNotBlank()) {
            RecordingCardSource(sourceKey, deviceKey)
        } else {
            recordingCardSource(context, path)
        }
    }
    // Prefer the local file; fall back to a copy already synced from the card.
    val localFile = File(path).takeIf { path.isNotBlank() && it.isFile && it.length() > 0L }
        ?: source?.let { src ->
            model.synchronizer.store.find(src.key)
                ?.let(model.synchronizer.store::playable)
                ?.takeIf { it.length() > 0L }
        }
    // The result can be null, which the LOCAL_ONLY branch below reads as "card state not known"
    // and shows a separate hint for.
    val present = cardRecordingPresent(source, detail)
    val availability = recordingAudioAvailability(local = localFile != null, card = present)
    val reconnectCard = rememberCardPermission(onReady = model::reconnect, onError = model::error)

    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no local file the hint always shows, so missing audio is explained even when hints
        // are turned off or there is no source.
        if ((showAvailabilityHint && source != null) || localFile == null) {
            Text(
                when (availability) {
                    RecordingAudioAvailability.BOTH -> stringResource(R.string.audio_source_both)
                    RecordingAudioAvailability.LOCAL_ONLY -> if (present == null) {
                        stringResource(R.string.audio_source_local_unknown)
                    } else {
                        stringResource(R.string.audio_source_local)
                    }
                    RecordingAudioAvailability.CARD_ONLY -> stringResource(R.string.audio_source_card)
                    RecordingAudioAvailability.MISSING -> stringResource(R.string.audio_source_missing)
                    RecordingAudioAvailability.CARD_UNKNOWN -> stringResource(R.string.audio_source_unknown)
                },
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (localFile != null) {
            RecordingLocalPlayback(
                localFile.absolutePath,
                marks,
                segments,
                recording,
                transcriptModifier,
                audioStartMs,
                audioDurationMs,
                onSpeakerChange,
            )
        } else if (availability == RecordingAudioAvailability.CARD_ONLY) {
            // Picks the first non-empty card file whose identity, built from the device address
            // and the file, equals this recording's source key; with no connected device or no
            // match it is null and the button stays disabled.
            val file = detail.device?.address?.let { address ->
                detail.files.firstOrNull {
                    it.bytes > 0L && CardSyncStore.identity(address, it) == source?.key
                }
            }
            RecorderTextButton(
                onClick = { file?.let(model::syncFile) },
                enabled = file != null &&
                    detail.canDownload &&
                    !recording,
            ) { Text(stringResource(R.string.download_card_recording)) }
        } else if (availability == RecordingAudioAvailability.CARD_UNKNOWN && model.hasSavedDevice()) {
            // Shown only when a device was saved earlier; enabled just while the card is idle, not
            // connected and nothing is recording.
            RecorderTextButton(
                onClick = reconnectCard,
                enabled = detail.idle && !recording && !detail.connected,
            ) { Text(stringResource(R.string.reconnect_card)) }
        }
    }
}
