package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose hook that reports a closed dialog to RecorderFeedback only when feedback is false.
 */
private class RecorderComponentsRecorderAlertDialogOnDispose(private val feedback: Boolean) : DisposableEffectResult {
    override fun dispose() { if (!feedback) RecorderFeedback.dialogClosed() }
}
