/*
 * On each emitted Float, whose value is ignored, snaps the list to item 0. It does nothing if
 * dragged is true or if the list already sits at index 0 with zero offset.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class ScrollToTopCollector<T>(private val listState: LazyListState, private val dragged: State<Boolean>) :
    FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        if (!dragged.value && (listState.firstVisibleItemIndex != 0 || listState.firstVisibleItemScrollOffset != 0)) {
            listState.scrollToItem(0)
        }
    }
}
