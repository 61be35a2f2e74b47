/*
 * Renders the reading row at one lazy-list index and wires shared MutableState objects into
 * ResultReadingRow's callbacks. Toggling speaker highlighting or choosing a speaker then writes
 * straight back to state owned by the caller. Unlike KeywordRowsItem, it also supplies
 * onRenameSpeaker.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class ReadingRowContent(
    private val items: List<ResultReadingRow>,
    private val location: SourceLocation,
    private val highlightSpeakers: MutableState<Boolean>,
    private val selected: HistoryRecord,
    private val selectionResetKey: MutableState<Int>,
    private val editingSpeaker: MutableState<String>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Reads items directly by index, so the index must lie within the bounds of items.
        val row = items[index]
        ResultReadingRow(
            row = row,
            location = location,
            selectionResetKey = selectionResetKey.value,
            highlightSpeakers = highlightSpeakers.value,
            onHighlightSpeakersChanged = remember(highlightSpeakers) {
                { enabled: Boolean -> highlightSpeakers.value = enabled }
            },
            result = selected.result,
            onRenameSpeaker = remember(editingSpeaker) {
                { speaker: String -> editingSpeaker.value = speaker }
            },
            showPartialList = !selected.minutesLanguage.isBlank()
        )
    }
}
