/*
 * Renders every keyword row inside one lazy-list item, passing each ResultReadingRow the shared
 * highlight and reset state plus the selected record's result. Reading the MutableState values
 * here makes the item recompose when they change.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class KeywordRowsItem(
    private val keywordRows: List<ResultReadingRow>,
    private val location: SourceLocation,
    private val highlightSpeakers: MutableState<Boolean>,
    private val selected: HistoryRecord,
    private val selectionResetKey: MutableState<Int>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope
    ) {
        // Rows appear in list order, and an empty keywordRows list emits nothing.
        keywordRows.forEach { row ->
            ResultReadingRow(
                row = row,
                location = location,
                selectionResetKey = selectionResetKey.value,
                highlightSpeakers = highlightSpeakers.value,
                onHighlightSpeakersChanged = remember(highlightSpeakers) {
                    { enabled: Boolean -> highlightSpeakers.value = enabled }
                },
                result = selected.result,
                showPartialList = !selected.minutesLanguage.isBlank()
            )
        }
    }
}
