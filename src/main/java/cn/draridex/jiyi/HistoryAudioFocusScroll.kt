/*
 * Brings a recording, identified by its audio path, into view in the history grid. A null path
 * does nothing. With any filter active, it resets the filters and returns without scrolling, so it
 * must run again to reach the row. Otherwise it finds the row among visibleRows, maps it to a grid
 * entry index, animates there and then calls onAudioFocused.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun historyAudioFocus(
    focusAudioPath: String?,
    visibleRows: List<HistoryMotionRow>,
    entries: List<HistoryEntry>,
    historyScroll: LazyGridState,
    onAudioFocused: () -> Unit,
    search: MutableState<String>,
    historyFilter: MutableState<HistoryFilter>,
    projectFilter: MutableState<String?>,
    heatmapDay: MutableState<Long?>,
    jumpToHeatmapDay: MutableState<Boolean>,
    processing: State<cn.draridex.jiyi.HistoryProcessing>
) {
    val audioPath = focusAudioPath ?: return
    // Any active filter is cleared instead of scrolling on this pass.
    if (
        search.value.isNotBlank() ||
        historyFilter.value != HistoryFilter.ALL ||
        projectFilter.value != null ||
        heatmapDay.value != null
    ) {
        editHistoryFilters(
            heatmapDay,
            jumpToHeatmapDay,
            search,
            historyFilter,
            projectFilter
        )
        // These assignments come after editHistoryFilters, so search, filter and project always
        // end neutral, whatever that call leaves them as.
        search.value = ""
        historyFilter.value = HistoryFilter.ALL
        projectFilter.value = null
    } else {
        // getOrNull turns an out-of-range index into a null row instead of throwing.
        val row = visibleRows.getOrNull(historyAudioFocusIndex(visibleRows, audioPath))
        // An entry matches by key, or an untranscribed entry matches when the row is untranscribed
        // under the current processing state; with a null row neither case can hold, so index is
        // -1.
        val index = entries.indexOfFirst { item ->
            item.key == row?.key ||
                item is HistoryEntry.Untranscribed &&
                row?.isUntranscribed(processing.value::includes) == true
        }
        // onAudioFocused runs only after the animated scroll finishes, and never when no entry
        // matches.
        if (index >= 0) {
            historyScroll.animateScrollToItem(index)
            onAudioFocused()
        }
    }
}
