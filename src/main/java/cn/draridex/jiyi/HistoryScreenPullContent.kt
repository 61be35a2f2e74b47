/*
 * Builds the content lambda for a box in the history screen's pull area and picks between two
 * layouts. When there are no saved records, no pending records and no selected day, it shows a
 * centred message with one action button. Otherwise it shows a lazy grid whose items come from
 * historyGridContent. The caller owns the grid's scroll state and nested-scroll connection and
 * passes both in.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.util.Locale

/**
 * Body of the heatmap pull area: an empty-history prompt when there are no
 * records, no pending records and no selected day, otherwise the history grid.
 */
internal fun historyScreenPullContent(
    records: List<HistoryRecord>,
    pending: List<PendingRecord>,
    selectedDay: HistorySection.Day?,
    onOpenHeatmap: (() -> Unit)?,
    historyGesture: NestedScrollConnection,
    historyScroll: LazyGridState,
    historyContext: Context,
    model: RecorderViewModel,
    display: MutableState<HistoryDisplay>,
    visiblePending: List<PendingRecord>,
    visibleRecords: List<HistoryRecord>,
    entries: List<HistoryEntry>,
    onOpenUntranscribed: () -> Unit,
    emptySelectedDay: Boolean,
    recordingZone: ZoneId,
    currentYear: Int,
    historyLocale: Locale,
    renderRow: @Composable (
        HistoryMotionRow,
        highlight: Boolean,
    ) -> Unit,
): @Composable BoxScope.() -> Unit = {
    if (records.isEmpty() && pending.isEmpty() && selectedDay == null) {
        // Vertical scrolling is enabled only when onOpenHeatmap is non-null, so with null the
        // column ignores drags even though it fills the box.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(
                    rememberScrollState(),
                    enabled = onOpenHeatmap != null,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(stringResource(R.string.empty_history), color = recorderMuted)
            // The button's action is built from the context and the view model, and its label
            // comes from EmptyHistoryActionLabel.
            RecorderTextButton(
                model.addSampleRecording(historyContext),
            ) {
                Text(stringResource(R.string.import_sample))
            }
        }
    } else {
        // The empty test reads records and pending, not the visible lists. So the grid is shown
        // even when every visible list is empty but the unfiltered lists are not.
        val columns = if (display.value == HistoryDisplay.GRID) {
            // Fits as many columns of at least 156 dp as the width allows. For example, 360 dp
            // holds two columns, because 156 + 12 + 156 = 324 fits and a third would need 492. Any
            // other display value gives one column.
            GridCells.Adaptive(156.dp)
        } else {
            GridCells.Fixed(1)
        }
        // nestedScroll routes the grid's scroll deltas through historyGesture. The passed-in
        // historyScroll keeps the position with the caller, and items are spaced 12 dp apart both
        // ways.
        LazyVerticalGrid(
            columns = columns,
            modifier = Modifier
                .fillMaxSize()
                .nestedScroll(historyGesture),
            state = historyScroll,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items for the selected day, pending and saved records and the history entries.
            HistoryGridContent(
                selectedDay,
                visiblePending,
                visibleRecords,
                entries,
                onOpenUntranscribed,
                emptySelectedDay,
                recordingZone,
                currentYear,
                historyLocale,
                renderRow,
                display,
            )(this)
        }
    }
}
