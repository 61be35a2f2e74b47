/*
 * Treats the list as showing its latest item only once scrolling has settled and nothing remains
 * below.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState

internal class LatestReachedCheck(
    private val list: LazyListState,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return !list.isScrollInProgress && !list.canScrollForward
    }
}
