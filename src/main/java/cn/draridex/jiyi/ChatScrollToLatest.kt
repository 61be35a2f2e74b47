/*
 * Animates the list to item 0, then sets following once that suspending scroll has completed.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLatest(listState: LazyListState, following: MutableState<Boolean>) {
    listState.animateScrollToItem(0)
    following.value = true
}
