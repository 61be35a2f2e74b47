/*
 * Reprocess action: hides the menu first, then calls the reprocess callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class RecordingListCardReprocessClick(
    private val onReprocess: () -> Unit,
    private val menu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        onReprocess()
    }
}
