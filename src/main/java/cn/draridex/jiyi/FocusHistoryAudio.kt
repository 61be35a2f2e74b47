package cn.draridex.jiyi

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

/**
 * Resolves a pending focus request against the visible history rows.
 *
 * If a search or filter is active, it is cleared and nothing else happens
 * on this run. Otherwise, if the record is among the visible rows, the grid
 * scrolls to it and the focus is acknowledged.
 */
internal suspend fun focusHistoryAudio(
    focusAudioPath: String?,
    visibleRows: List<HistoryMotionRow>,
    historyScroll: LazyGridState,
    onAudioFocused: () -> Unit,
    search: MutableState<String>,
    historyFilter: MutableState<HistoryFilter>,
    projectFilter: MutableState<String?>,
) {
    // Without a pending request there is nothing to resolve.
    val focusPath = focusAudioPath ?: return
    if (search.value.isNotBlank() ||
        historyFilter.value != HistoryFilter.ALL ||
        projectFilter.value != null
    ) {
        // The record may be hidden by a filter; returning lets a later run retry against the
        // unfiltered rows.
        search.value = ""
        historyFilter.value = HistoryFilter.ALL
        projectFilter.value = null
        return
    }
    val audioIndex = historyAudioFocusIndex(visibleRows, focusPath)
    // A negative index means the record is not visible; the request stays pending.
    if (audioIndex >= 0) {
        historyScroll.animateScrollToItem(audioIndex)
        // Acknowledged only after the scroll completes; cancellation during the scroll skips this.
        onAudioFocused()
    }
}
