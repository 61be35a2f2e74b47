/*
 * Renders the history screen for one record inside an animated content slot. It forwards a fixed
 * bundle of list data, the view model, callbacks and mutable UI state to HistoryScreenContent. The
 * class only captures these values at construction, and each invocation supplies the record and
 * builds the screen from them. Because the MutableState fields are shared holders, any filter,
 * search, sort or dialog change the screen writes goes into the same state objects the caller
 * created.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * It holds state holders by reference rather than their current values. The history screen
 * therefore reads the latest filter, search, sort and dialog flags each time it recomposes, not
 * values frozen when this object was built.
 */
internal class HistoryRecordContent(
    private val sourceExcerpt: String,
    private val records: List<HistoryRecord>,
    private val pending: List<PendingRecord>,
    private val listOrder: HistoryListOrder,
    private val focusAudioPath: String,
    private val model: RecorderViewModel,
    private val dismissTitleEditDelegate: MutableState<Int>,
    private val selectionResetKeyDelegate: MutableState<Int>,
    private val onBack: () -> Unit,
    private val onOpenRecord: (String) -> Unit,
    private val uiDelegate: State<RecorderUiState>,
    private val onReview: (String) -> Unit,
    private val rowIdentity: HistoryMotionIdentity,
    private val historyFilterDelegate: MutableState<HistoryFilter>,
    private val searchDelegate: MutableState<String>,
    private val projectFilterDelegate: MutableState<String?>,
    private val sortOrderDelegate: MutableState<HistorySort>,
    private val sortAscendingDelegate: MutableState<Boolean>,
    private val historyScroll: LazyGridState,
    private val onAudioFocused: () -> Unit,
    private val onChooseAudio: () -> Unit,
    private val historyContext: Context,
    private val manageProjectsDelegate: MutableState<Boolean>,
    private val displayDelegate: MutableState<HistoryDisplay>,
    private val useSubtitleDelegate: MutableState<Boolean>,
    private val confirmDeleteDelegate: MutableState<(() -> Unit)?>,
    private val showHistorySettingsDelegate: MutableState<Boolean>,
    private val sourceField: String,
    private val sourceStart: Int
) {
    @Composable
    operator fun invoke(animatedContent: AnimatedContentScope, record: HistoryRecord) {
        // 打开记录详情时不提供记录动效。
        CompositionLocalProvider(LocalRecordMotion provides null) {
        // Arguments are passed by position, so their order must match HistoryScreenContent's
        // parameter list, with the record first and then the captured fields in constructor order.
        HistoryScreenContent(record, sourceExcerpt, records, pending, listOrder, focusAudioPath, model, dismissTitleEditDelegate, selectionResetKeyDelegate, onBack, onOpenRecord, uiDelegate, onReview, rowIdentity, historyFilterDelegate, searchDelegate, projectFilterDelegate, sortOrderDelegate, sortAscendingDelegate, historyScroll, onAudioFocused, onChooseAudio, historyContext, manageProjectsDelegate, displayDelegate, useSubtitleDelegate, confirmDeleteDelegate, showHistorySettingsDelegate, sourceField, sourceStart)
        }
    }
}
