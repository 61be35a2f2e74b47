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

/**
 * Runs before any change of the search text, the category filter or the project filter: it drops
 * the day picked on the heatmap and a pending jump to that day, so the list is no longer limited
 * to it. The caller then stores its own new value.
 */
internal fun editHistoryFilters(
    heatmapDay: MutableState<Long?>,
    jumpToHeatmapDay: MutableState<Boolean>,
    search: MutableState<String>,
    historyFilter: MutableState<HistoryFilter>,
    projectFilter: MutableState<String?>,
) {
    heatmapDay.value = null
    jumpToHeatmapDay.value = false
}
