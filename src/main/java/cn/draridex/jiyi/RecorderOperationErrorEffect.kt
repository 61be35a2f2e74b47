/*
 * Turns a raw recorder error message into text for the user and passes both the raw and the
 * display string to RecorderErrorEffect under the "recorder-operation" key.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

@Composable
fun RecorderOperationErrorEffect(
    message: String,
    fallback: Int = 0,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Cases are tried top to bottom, so a message with the Bluetooth marker wins even if it also
    // looks like a network failure; a fallback of 0 means no resource was given.
    val display = when {
        message.contains("[Bluetooth diagnostics]") -> stringResource(R.string.headset_route_failed)
        isNetworkFailure(message) -> stringResource(R.string.ux_network_error)
        isNoSpeechError(message) || isEmptyTranscriptError(message) ->
            context.serverErrorMessage(message)
        fallback != 0 -> stringResource(fallback)
        else -> message
    }
    RecorderErrorEffect("recorder-operation", message, display, onDismiss)
}
