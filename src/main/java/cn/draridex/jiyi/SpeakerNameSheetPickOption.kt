/*
 * Click handler that copies one suggestion into the name field, and does nothing while a save is
 * running.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class SpeakerNameSheetPickOption(
    private val option: String,
    private val savingState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Blocking picks during a save keeps the name that the confirm job rereads equal to the
        // one it reviewed.
        if (!savingState.value) {
            nameState.value = option
        }
    }
}
