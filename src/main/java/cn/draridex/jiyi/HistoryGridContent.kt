/*
 * Fills a lazy grid from a prebuilt list of history entries, with an optional full-width
 * placeholder first. Each entry becomes one grid item, and its kind decides what is drawn: an
 * untranscribed banner, a section header, or a recording row drawn by the supplied renderRow.
 * displayState is read while each row composes, so switching it between display modes redraws the
 * rows without rebuilding this object.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.util.Locale

/**
 * As a (LazyGridScope) -> Unit, an instance can be passed wherever a lazy grid's content lambda is
 * expected. All inputs are fixed at construction, so changed data needs a new instance.
 */
internal class HistoryGridContent(
    private val selectedDay: HistorySection.Day?,
    private val visiblePending: List<PendingRecord>,
    private val visibleRecords: List<HistoryRecord>,
    private val entries: List<HistoryEntry>,
    private val onOpenUntranscribed: (() -> Unit)?,
    private val emptySelectedDay: Boolean,
    private val recordingZone: ZoneId,
    private val currentYear: Int,
    private val historyLocale: Locale,
    private val renderRow: @Composable (HistoryMotionRow, Boolean) -> Unit,
    private val displayState: MutableState<HistoryDisplay>
) : (LazyGridScope) -> Unit {
    @Suppress("LongMethod")
    override fun invoke(scope: LazyGridScope) {
        // Nothing at all to list: show a full-width empty placeholder
        if (selectedDay == null &&
            visiblePending.isEmpty() &&
            visibleRecords.isEmpty()
        ) {
            // The entries loop below still runs afterwards, so this item always comes before
            // anything entries holds.
            scope.item(
                span = HistoryGridSpan,
                content = HistoryEmptyListContent
            )
        }
        // The key, span and content-type helpers get this same list, so index i in each matches
        // entries[i]. Any entry that is neither Untranscribed nor Header is cast to Recording, so
        // a Recording is the only other kind the list may hold.
        scope.items(
            count = entries.size,
            key = HistoryEntryKeyAt(entries),
            span = HistoryEntrySpan(entries),
            contentType = HistoryEntryTypeAt(entries)
        ) { index ->
            when (val entry = entries[index]) {
                is HistoryEntry.Untranscribed -> {
                    // With a null callback the item still exists and keeps its key, but it draws
                    // nothing.
                    onOpenUntranscribed?.let { openUntranscribed ->
                        HistoryUntranscribedEntry(
                            count = entry.count,
                            onClick = openUntranscribed
                        )
                    }
                }

                is HistoryEntry.Header -> {
                    // Only the header equal to selectedDay gets the extra line. For example, with
                    // selectedDay set to day D and emptySelectedDay true, D's header shows the
                    // zero-chapter text, while every other header falls through to the plain
                    // branch.
                    if (emptySelectedDay && entry.section == selectedDay) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(
                                8.dp
                            ),
                            horizontalAlignment = Alignment.Start
                        ) {
                            HistorySectionHeader(
                                section = entry.section,
                                zone = recordingZone,
                                currentYear = currentYear,
                                locale = historyLocale
                            )
                            // The count is always 0 here because this branch only runs for a
                            // selected day that has no records.
                            Text(
                                text = stringResource(
                                    R.string.chapters_count,
                                    0
                                ),
                                color = RecorderMuted,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    } else {
                        HistorySectionHeader(
                            section = entry.section,
                            zone = recordingZone,
                            currentYear = currentYear,
                            locale = historyLocale
                        )
                    }
                }

                else -> renderRow(
                    (entry as HistoryEntry.Recording).row,
                    displayState.value == HistoryDisplay.GRID
                )
            }
        }
    }
}

/**
 * Full-width placeholder for a list whose filters leave nothing to show while the history itself
 * is not empty.
 */
internal val HistoryEmptyListContent: @Composable LazyGridItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.history_no_matches),
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = RecorderMuted,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Headers and the untranscribed banner take the whole line; each recording takes one cell, so the
 * grid display puts recordings side by side under their header.
 */
internal class HistoryEntrySpan(private val entries: List<HistoryEntry>) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        if (entries[index] is HistoryEntry.Recording) GridItemSpan(1) else GridItemSpan(scope.maxLineSpan)
}
