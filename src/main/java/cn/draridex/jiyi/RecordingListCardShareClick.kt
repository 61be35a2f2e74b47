/*
 * Share action: hides the menu first, then calls the share-audio callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecordingListCardShareClick(
    private val onShareAudio: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onShareAudio()
    }
}
