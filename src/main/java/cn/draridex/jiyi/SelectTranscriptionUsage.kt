/*
 * Callable handler that sets the shared usage-kind state to "transcription" whenever invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

data class SelectTranscriptionUsage(
    val usageKindState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        usageKindState.value = "transcription"
    }
}
