/*
 * Renders the content of one history record with record motion switched off. HistoryRecordSlot
 * takes every value that HistoryRecordContent needs and hands each one on unchanged under the same
 * name. These include list filters, sort order, search text, dialog flags, heatmap state, scroll
 * position and the navigation callbacks. The only thing it adds is a CompositionLocal override, so
 * everything composed inside sees LocalRecordMotion as null. The caller decides what the record
 * shows. This function only decides that none of it animates through that local.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder

/**
 * The parameter list mirrors the HistoryRecordContent call so that arguments map one to one by
 * name. If HistoryRecordContent gains or loses a parameter, this signature and the call below must
 * change with it.
 */
@Composable
private fun HistoryRecordSlot(
    scope: AnimatedContentScope,
    record: HistoryRecord,
    sourceExcerpt: String,
    sourceField: String,
    sourceStart: Int,
    uiState: State<RecorderUiState>,
    model: RecorderViewModel,
    records: List<HistoryRecord>,
    pending: List<PendingRecord>,
    sortPreferences: SharedPreferences,
    displayedCategory: HistoryFilter,
    displayedSearch: String,
    displayedProject: String,
    displayedOrder: HistorySort,
    listOrder: HistoryListOrder,
    showUntranscribed: Boolean,
    overviewPages: SaveableStateHolder,
    onOpenUntranscribed: () -> Unit,
    focusAudioPath: String,
    onBack: () -> Unit,
    onLoginRequired: () -> Unit,
    onOpenRecord: (String) -> Unit,
    dismissTitleEditState: MutableState<Int>,
    selectionResetKeyState: MutableState<Int>,
    onReview: (String) -> Unit,
    rowIdentity: HistoryMotionIdentity,
    historyContext: Context,
    sortAscendingState: MutableState<Boolean>,
    onTranscriptionLogin: (String) -> Unit,
    useSubtitleState: MutableState<Boolean>,
    confirmDeleteState: MutableState<(() -> Unit)?>,
    heatmapDayState: MutableState<Long?>,
    jumpToHeatmapDayState: MutableState<Boolean>,
    historyScroll: LazyGridState,
    searchState: MutableState<String>,
    historyFilterState: MutableState<HistoryFilter>,
    projectFilterState: MutableState<String>,
    onAudioFocused: () -> Unit,
    onOpenHeatmap: () -> Unit,
    heatmapTransition: HistoryHeatmapTransitionState,
    keyboardVisible: Boolean,
    historyGesture: HistoryGestureConnection,
    displayState: MutableState<HistoryDisplay>,
    historyControlsVisibleState: MutableState<Boolean>,
    onDisplaySettings: () -> Unit,
    onChooseAudio: () -> Unit,
    manageProjectsState: MutableState<Boolean>,
    onPasteVideoLink: () -> Unit
) {
    // Any reader of LocalRecordMotion inside this block gets null, whatever an enclosing provider
    // set. The override ends when the block ends, so siblings outside the slot keep the outer
    // value.
    CompositionLocalProvider(LocalRecordMotion provides null) {
        // Named arguments keep this long list from being silently mismatched when two parameters
        // share a type. The MutableState arguments, such as searchState, displayState and
        // confirmDeleteState, are passed as the same objects. Writes made inside the content
        // therefore land in the caller's state.
        HistoryRecordContent(
            record = record,
            sourceExcerpt = sourceExcerpt,
            sourceField = sourceField,
            sourceStart = sourceStart,
            uiState = uiState,
            model = model,
            records = records,
            pending = pending,
            sortPreferences = sortPreferences,
            displayedCategory = displayedCategory,
            displayedSearch = displayedSearch,
            displayedProject = displayedProject,
            displayedOrder = displayedOrder,
            listOrder = listOrder,
            showUntranscribed = showUntranscribed,
            overviewPages = overviewPages,
            onOpenUntranscribed = onOpenUntranscribed,
            focusAudioPath = focusAudioPath,
            onBack = onBack,
            onLoginRequired = onLoginRequired,
            onOpenRecord = onOpenRecord,
            dismissTitleEditState = dismissTitleEditState,
            selectionResetKeyState = selectionResetKeyState,
            onReview = onReview,
            rowIdentity = rowIdentity,
            historyContext = historyContext,
            sortAscendingState = sortAscendingState,
            onTranscriptionLogin = onTranscriptionLogin,
            useSubtitleState = useSubtitleState,
            confirmDeleteState = confirmDeleteState,
            heatmapDayState = heatmapDayState,
            jumpToHeatmapDayState = jumpToHeatmapDayState,
            historyScroll = historyScroll,
            searchState = searchState,
            historyFilterState = historyFilterState,
            projectFilterState = projectFilterState,
            onAudioFocused = onAudioFocused,
            onOpenHeatmap = onOpenHeatmap,
            heatmapTransition = heatmapTransition,
            keyboardVisible = keyboardVisible,
            historyGesture = historyGesture,
            displayState = displayState,
            historyControlsVisibleState = historyControlsVisibleState,
            onDisplaySettings = onDisplaySettings,
            onChooseAudio = onChooseAudio,
            manageProjectsState = manageProjectsState,
            onPasteVideoLink = onPasteVideoLink
        )
    }
}
