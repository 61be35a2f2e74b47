/*
 * Handles a tap by adding one to both counters, so anything observing them sees a new value; the
 * tap position is ignored.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class HistoryScreen28TapState(
    private val dismissTitleEdit: MutableState<Int>,
    private val selectionResetKey: MutableState<Int>,
) : (Offset) -> Unit {
    override fun invoke(_offset: Offset) {
        dismissTitleEdit.value += 1
        selectionResetKey.value += 1
    }
}
