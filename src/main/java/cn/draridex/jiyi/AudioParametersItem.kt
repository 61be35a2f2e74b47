/*
 * Renders the audio block of a recording's parameter list: a ParameterGroup titled
 * parameters_audio showing the format values, an optional status note, then a fixed help line.
 * FormatSection builds the item and runs Content with the caller's LazyItemScope as receiver.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

internal class AudioParametersItem(
    private val format: List<ParameterValue>,
    private val audio: RecordingAudioParameters?,
    private val snapshot: State<ParameterSnapshot?>
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterGroup(R.string.parameters_audio, format) {
            // The note appears only once a snapshot exists and either no audio file is known or
            // its probe failed; while the snapshot is null, only the help line shows.
            if (snapshot.value != null && (audio?.file == null || audio.failed)) {
                Text(
                    text = stringResource(
                        if (audio?.file == null) R.string.parameters_file_unavailable
                        else R.string.parameters_probe_failed
                    ),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                text = stringResource(R.string.parameters_snr_help),
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
internal fun LazyItemScope.FormatSection(format: List<ParameterValue>, audio: RecordingAudioParameters?, snapshot: State<ParameterSnapshot?>) =
    with(AudioParametersItem(format, audio, snapshot)) { Content() }
