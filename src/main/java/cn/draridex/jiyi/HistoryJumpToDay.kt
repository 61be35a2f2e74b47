/*
 * Scrolls the history grid to the header of the selected day when a heatmap jump is pending, and
 * clears the pending flag only once that header is found.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

internal suspend fun historyJumpToDay(
    entries: List<HistoryEntry>,
    historyScroll: LazyGridState,
    jumpToHeatmapDay: MutableState<Boolean>,
    selectedDay: HistorySection.Day
) {
    if (jumpToHeatmapDay.value) {
        val header = entries.indexOfFirst { item ->
            item is HistoryEntry.Header && item.section == selectedDay
        }
        // With no matching header in entries, the flag stays set and nothing scrolls.
        if (header >= 0) {
            historyScroll.scrollToItem(header)
            jumpToHeatmapDay.value = false
        }
    }
}
