/*
 * Shows a dialog whenever RecordingNotice.message holds a string resource id, and nothing while it
 * is null. The dialog has empty buttons and is closed through its dismiss request, which calls
 * RecordingNotice.dismiss.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the one recording notice waiting to be shown, as a string resource id. */
object RecordingNotice {
    private val mutable = MutableStateFlow<Int?>(null)
    val message: StateFlow<Int?> = mutable.asStateFlow()

    /** Replaces any notice still showing. */
    fun show(@StringRes message: Int) {
        mutable.value = message
    }

    fun dismiss() {
        mutable.value = null
    }
}

@Composable
fun RecordingNoticeHost() {
    RecordingNotice.message.collectAsState().value?.let { message ->
        RecorderAlertDialog(
            onDismissRequest = RecordingNotice::dismiss,
            confirmButton = {},
            title = {},
            dismissButton = {},
            text = { Text(stringResource(message)) }
        )
    }
}
