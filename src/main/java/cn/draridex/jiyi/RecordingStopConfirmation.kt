/*
 * Asks whether to stop the running recording, showing how long it has run. Stopping first closes
 * the dialog through onContinue and then calls onStop; continuing only closes it.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun RecordingStopConfirmation(
    elapsedMs: Long,
    onContinue: () -> Unit,
    onStop: () -> Unit,
) {
    RecorderAlertDialog(
        onDismissRequest = onContinue,
        confirmButton = {
            RecorderTextButton(onClick = StopConfirmationAction(onContinue, onStop)) { Text(stringResource(R.string.recording_stop)) }
        },
        title = { Text(stringResource(R.string.stop_recording)) },
        text = { Text(stringResource(R.string.recording_stop_confirm_body, recordingTime(elapsedMs))) },
        dismissButton = {
            RecorderTextButton(onClick = onContinue) { Text(stringResource(R.string.recording_stop_continue)) }
        },
        confirmRole = RecorderActionRole.DANGER,
    )
}
