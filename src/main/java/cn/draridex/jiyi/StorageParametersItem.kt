/*
 * Renders the storage block of a recording's parameters: a ParameterGroup titled
 * parameters_storage with the storage values, followed by one line naming where the audio is
 * available. StorageSection builds the item and runs Content in the caller's LazyItemScope. The
 * line is chosen from whether a local file is known and from the nullable present flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class StorageParametersItem(
    private val storage: List<ParameterValue>,
    private val audio: RecordingAudioParameters?,
    private val present: Boolean?
) {
    @Composable
    fun LazyItemScope.Content() {
        ParameterGroup(R.string.parameters_storage, storage) {
            // The when is used as an expression with no else branch, so these cases cover every
            // availability value; adding one to the type would stop this from compiling.
            val source = when (recordingAudioAvailability(audio?.file != null, present)) {
                RecordingAudioAvailability.BOTH -> R.string.audio_source_both
                RecordingAudioAvailability.LOCAL_ONLY ->
                    if (present == null) R.string.audio_source_local_unknown else R.string.audio_source_local
                RecordingAudioAvailability.CARD_ONLY -> R.string.audio_source_card
                RecordingAudioAvailability.MISSING -> R.string.audio_source_missing
                RecordingAudioAvailability.CARD_UNKNOWN -> R.string.audio_source_unknown
            }
            Text(
                text = stringResource(source),
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

@Composable
internal fun LazyItemScope.StorageSection(storage: List<ParameterValue>, audio: RecordingAudioParameters?, present: Boolean?) =
    with(StorageParametersItem(storage, audio, present)) { Content() }
