/*
 * Builds a callback for a newly chosen history filter. It first runs editHistoryFilters on all
 * five states, and only then stores the given filter in historyFilter.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private fun historyFilterChangeHandler(
    heatmapDay: MutableState<Long?>,
    jumpToHeatmapDay: MutableState<Boolean>,
    search: MutableState<String>,
    historyFilter: MutableState<HistoryFilter>,
    projectFilter: MutableState<String?>,
): (HistoryFilter) -> Unit = {
    editHistoryFilters(
        heatmapDay,
        jumpToHeatmapDay,
        search,
        historyFilter,
        projectFilter,
    )
    historyFilter.value = it
}
