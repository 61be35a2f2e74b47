/*
 * Shows debug help text and, only when the recording has a backing file, a button that computes
 * that file's checksum on the IO dispatcher inside the caller's coroutine scope. Three
 * caller-owned states carry the work: the running flag disables the button and swaps its label,
 * the failure flag is set when the computation throws, and the hash state receives the result.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

@Composable
internal fun ColumnScope.HashGroupContent(
    audio: RecordingAudioParameters?,
    hashingState: MutableState<Boolean>,
    scope: CoroutineScope,
    hashFailedState: MutableState<Boolean>,
    hashState: MutableState<String?>
) {
    Text(
        text = stringResource(R.string.parameters_debug_help),
        color = recorderMuted,
        style = MaterialTheme.typography.bodySmall
    )
    // The checksum action is only offered when the recording has a backing file.
    if (audio?.file != null) {
        // A click marks the work as running and clears any earlier failure before the coroutine
        // starts.
        RecorderTextButton(
            onClick = {
                hashingState.value = true
                hashFailedState.value = false
                scope.launch {
                    try {
                        // The hash state is assigned only when the checksum returns, so a failure
                        // leaves the previous value in place.
                        hashState.value = withContext(Dispatchers.IO) {
                            recordingFileChecksum(audio)
                        }
                    } catch (cancellation: CancellationException) {
                        // Cancellation is rethrown so the coroutine ends normally instead of being
                        // reported as a hash failure.
                        throw cancellation
                    } catch (_: Exception) {
                        hashFailedState.value = true
                    } finally {
                        // The running flag is cleared after success, failure or cancellation,
                        // which re-enables the button.
                        hashingState.value = false
                    }
                }
            },
            enabled = !hashingState.value,
            content = {
                Text(
                    text = stringResource(
                        if (hashingState.value) R.string.parameters_hash_running else R.string.parameters_hash_action
                    )
                )
            }
        )
    }
}
