/*
 * Shows a dialog whenever RecordingNotice.message holds a string resource id, and nothing while it
 * is null. The dialog has empty buttons and is closed through its dismiss request, which calls
 * RecordingNotice.dismiss.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource

@Composable
fun RecordingNoticeHost() {
    RecordingNotice.message.collectAsState().value?.let { message ->
        RecorderAlertDialog(
            onDismissRequest = RecordingNotice::dismiss,
            confirmButton = {},
            dismissButton = {},
            text = { Text(stringResource(message)) }
        )
    }
}
