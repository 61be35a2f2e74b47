/*
 * Builds a callback for new search text. It first passes all five filter states to
 * editHistoryFilters, and only then writes the given text into search.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private fun searchChangeHandler(
    heatmapDay: MutableState<Long?>,
    jumpToHeatmapDay: MutableState<Boolean>,
    search: MutableState<String>,
    historyFilter: MutableState<HistoryFilter>,
    projectFilter: MutableState<String?>,
): (String) -> Unit = {
    editHistoryFilters(
        heatmapDay,
        jumpToHeatmapDay,
        search,
        historyFilter,
        projectFilter,
    )
    search.value = it
}
