/*
 * A no-argument callback that switches the shared usage-kind state to transcription.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SetTranscriptionUsageKind(
    private val usageKindState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        usageKindState.value = "transcription"
    }
}
