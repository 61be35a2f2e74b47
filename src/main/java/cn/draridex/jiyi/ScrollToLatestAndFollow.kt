/*
 * Jumps the caption list to its last segment first and only then sets the shared following flag,
 * so automatic updates resume from the bottom.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToLatestAndFollow(
    list: LazyListState,
    segments: List<LiveSegment>,
    following: MutableState<Boolean>,
) {
    list.scrollToItem(segments.lastIndex)
    // Immediately return the interface to the bottom, then resume automatic updates.
    following.value = true
}
