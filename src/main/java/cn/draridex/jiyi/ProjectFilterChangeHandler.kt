/*
 * Builds a callback for a project choice, where null is accepted. It first runs editHistoryFilters
 * on the heatmap, search and filter states, and only then stores the value.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private fun projectFilterChangeHandler(
    heatmapDay: MutableState<Long?>,
    jumpToHeatmapDay: MutableState<Boolean>,
    search: MutableState<String>,
    historyFilter: MutableState<HistoryFilter>,
    projectFilter: MutableState<String?>,
): (String?) -> Unit = {
    editHistoryFilters(
        heatmapDay,
        jumpToHeatmapDay,
        search,
        historyFilter,
        projectFilter,
    )
    projectFilter.value = it
}
