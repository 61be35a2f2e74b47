/*
 * A callback that ends speaker editing by setting the shared nullable speaker state back to null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class HistoryScreenClearEditingSpeaker(
    private val editingSpeakerState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        editingSpeakerState.value = null
    }
}
