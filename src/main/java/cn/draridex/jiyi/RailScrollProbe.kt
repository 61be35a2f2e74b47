/*
 * Reports whether the rail is scrolling right now, including animated scrolls and not only drags.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState

internal class RailScrollProbe(
    private val rail: LazyListState,
) : () -> Boolean {
    override fun invoke(): Boolean = rail.isScrollInProgress
}
