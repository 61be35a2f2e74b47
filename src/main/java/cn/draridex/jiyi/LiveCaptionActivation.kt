/*
 * Gates live caption activation behind a one-time quota notice: the returned lambda calls
 * onActivate directly once the notice is accepted, and otherwise stores the requested flag in
 * pending, which shows a dialog during recording.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberLiveCaptionActivation(
    state: RecordingSnapshot,
    onActivate: (Boolean) -> Unit,
): (Boolean) -> Unit {
    val context = LocalContext.current
    // Keys reset pending to null whenever the scoped name, recording state or start time changes,
    // so a request never carries into another recording.
    val pending = rememberSaveable(
        AccountSession.scopedName(context, "live-captions"),
        state.isRecording,
        state.startedAt,
    ) { mutableStateOf<Boolean?>(null) }
    if (state.isRecording && pending.value != null) {
        val dismiss = remember(pending) { { pending.value = null } }
        RecorderAlertDialog(
            dismiss,
            {
                RecorderTextButton({
                    // A non-null flag is accepted, cleared and forwarded once; a null value makes
                    // the tap a no-op.
                    pending.value?.let {
                        LiveCaptionQuotaNotice.accept(context)
                        pending.value = null
                        onActivate(it)
                    }
                }) { Text("Continue") }
            },
            { Text("Live captions") },
            { Text("Live captions use your transcription quota.") },
            {
                val cancel = remember(pending) { { pending.value = null } }
                RecorderTextButton(cancel) { Text("Cancel") }
            },
        )
    }
    // Until the quota notice has been accepted once, the request waits for the dialog.
    return { activation ->
        if (LiveCaptionQuotaNotice.accepted(context)) onActivate(activation)
        else pending.value = activation
    }
}
