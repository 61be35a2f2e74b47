/*
 * A nested-scroll hook that shows or hides the history controls from the direction of the drag. It
 * never consumes any of the scroll.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class HistoryGestureConnection(
    private val keyboardVisible: Boolean,
    private val historyControlsVisible: MutableState<Boolean>
) : NestedScrollConnection {

    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // Nothing changes while the keyboard is visible, or for scroll that does not come from
        // direct user input.
        if (!keyboardVisible && source == NestedScrollSource.UserInput) {
            // A deadband of one pixel each way means small deltas, such as y = 0.5f, leave
            // visibility as it is.
            if (available.y > 1f) {
                historyControlsVisible.value = true
            }
            if (available.y < -1f) {
                historyControlsVisible.value = false
            }
        }
        // Returning zero leaves the whole delta to the scrolling child.
        return Offset.Zero
    }
}
