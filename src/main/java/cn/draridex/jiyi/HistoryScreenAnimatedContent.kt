/*
 * Builds the top controls of the history list: a category filter bar, shown only when there are
 * records or pending items, and a search field that also carries the settings, audio, project and
 * video-link actions. The values shown come in as plain parameters, while every edit writes to a
 * shared MutableState holder. Each filter, search or project change first clears the selected
 * heatmap day and the jump-to-day flag, so an earlier heatmap selection is dropped by any new
 * filtering.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class HistoryScreenAnimatedContent(
    private val records: List<HistoryRecord>,
    private val pending: List<PendingRecord>,
    private val displayedCategory: HistoryFilter,
    private val heatmapDayState: MutableState<Long?>,
    private val jumpToHeatmapDayState: MutableState<Boolean>,
    private val searchState: MutableState<String>,
    private val historyFilterState: MutableState<HistoryFilter>,
    private val projectFilterState: MutableState<String?>,
    private val displayedSearch: String,
    private val onDisplaySettings: () -> Unit,
    private val onChooseAudio: () -> Unit,
    private val displayedProject: String?,
    private val projects: List<String>,
    private val manageProjectsState: MutableState<Boolean>,
    private val onPasteVideoLink: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The filter bar is only offered once there is something to filter.
            if (records.isNotEmpty() || pending.isNotEmpty()) {
                // The callback is remembered with all five state holders as keys, so it keeps its
                // identity across recompositions. It captures the holders rather than their
                // values, so each call writes to the current state.
                HistoryFilterBar(
                    selected = displayedCategory,
                    onSelect = remember(heatmapDayState, jumpToHeatmapDayState, searchState, historyFilterState, projectFilterState) {
                        { filter: HistoryFilter ->
                            heatmapDayState.value = null
                            // Both heatmap fields are reset before the new filter is stored. The
                            // search and project callbacks below repeat the same two writes.
                            jumpToHeatmapDayState.value = false
                            historyFilterState.value = filter
                        }
                    },
                )
            }
            // Search and project edits follow the same reset-then-write order. The settings, audio
            // and video-link callbacks are passed through unchanged.
            RecordingSearchField(
                value = displayedSearch,
                onValueChange = remember(heatmapDayState, jumpToHeatmapDayState, searchState, historyFilterState, projectFilterState) {
                    { query: String ->
                        heatmapDayState.value = null
                        jumpToHeatmapDayState.value = false
                        searchState.value = query
                    }
                },
                onSettings = onDisplaySettings,
                onImport = onChooseAudio,
                project = displayedProject,
                projects = projects,
                onProjectSelected = remember(heatmapDayState, jumpToHeatmapDayState, searchState, historyFilterState, projectFilterState) {
                    { project: String? ->
                        heatmapDayState.value = null
                        jumpToHeatmapDayState.value = false
                        projectFilterState.value = project
                    }
                },
                onManageProjects = remember(manageProjectsState) {
                    { manageProjectsState.value = true }
                },
                onPasteVideoLink = onPasteVideoLink,
            )
        }
    }
}
