/*
 * Starts a coroutine that animates the list back to its first item and sets following to true only
 * after that scroll completes. If the scroll is cancelled or fails, following is left unchanged.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ScrollToLatestAnimation(
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val following: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            listState.animateScrollToItem(0)
            following.value = true
        }
    }
}
