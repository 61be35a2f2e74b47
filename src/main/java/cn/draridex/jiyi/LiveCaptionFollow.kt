/*
 * Jumps the caption list to the last segment, then marks it as following once the scroll
 * completes.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun followLatest(
    list: LazyListState,
    snapshot: LiveCaptionSnapshot,
    following: MutableState<Boolean>,
) {
    list.scrollToItem(snapshot.segments.lastIndex)
    following.value = true
}
