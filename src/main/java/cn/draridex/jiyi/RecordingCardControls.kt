/*
 * Renders a card's stream panel: a rounded surface wrapping a column with a hint, a byte counter,
 * a start/stop toggle and a share button for the last captured file. The toggle reads both the
 * card's `CardUiState` and the global `RecordingState` flow, so card capture cannot start while
 * the phone recorder is recording or preparing. Clicks go straight to `RecordingCardModel`, whose
 * updates come back through `state`.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun CardControlsPanel(
    state: CardUiState,
    model: RecordingCardModel
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = recorderSurface
    ) { CardStreamArchive(state, model) }
}

@Composable
private fun CardStreamArchive(state: CardUiState, model: RecordingCardModel) {
    val context = LocalContext.current
    // Collecting the flow recomposes this panel whenever global recording changes, so the start
    // button's enabled state follows it live.
    val recordingState by RecordingState.state.collectAsState()
    // 仅当上次录制的文件存在且非空时才提供分享
    val capturedFile = state.lastCapturedFile
        ?.takeIf { it.isFile && it.length() > 0L }
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            text = stringResource(R.string.card_stream_hint),
            style = MaterialTheme.typography.bodySmall,
            color = recorderMuted
        )
        // The counter stays visible after capture ends as long as bytes were received; an idle
        // card with 0 bytes hides it.
        if (state.capturing || state.streamBytes > 0L) {
            Text(
                text = stringResource(R.string.card_stream_bytes, fileSizeText(state.streamBytes)),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Stop is always clickable while capturing; start also needs a commandable card, no
        // transfer in progress and an idle phone recorder.
        RecorderActionButton(
            text = stringResource(
                if (state.capturing) R.string.card_stream_stop
                else R.string.card_stream_start
            ),
            onClick = if (state.capturing) model::stopCapture else model::startCapture,
            enabled = state.capturing ||
                (state.canCommand && state.transfer == null &&
                    !recordingState.isRecording &&
                    !recordingState.isPreparing),
            danger = state.capturing
        )
        // Sharing appears only after capture stops, and only for the file that passed the
        // existence and size filter above.
        if (!state.capturing && capturedFile != null) {
            RecorderOutlinedButton(
                onClick = { shareCardFile(context, capturedFile) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.share_audio_file), style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
