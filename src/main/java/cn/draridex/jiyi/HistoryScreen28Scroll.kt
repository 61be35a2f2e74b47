/*
 * Scrolls the record detail list to the row that holds a source location.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState

private class HistoryScreen28Scroll(
    private val location: SourceLocation?,
    private val keywordRows: List<ResultReadingRow>,
    private val detailScroll: LazyListState,
    private val readingRows: List<ResultReadingRow>,
    private val taskPanelRow: Int,
    private val taskPanelSize: Int,
) {
    internal suspend fun scrollToLocation() {
        // With no location, nothing scrolls.
        val location = location ?: return
        // Any keyword location jumps to the keywords item, but only when keyword rows exist;
        // otherwise it goes on to the row search below.
        if (location.field.startsWith("keyword") && keywordRows.isNotEmpty()) {
            detailScroll.scrollToItem(recordKeywordsIndex(readingRows), 0)
            return
        }
        // Key and action locations are matched three characters past their start.
        val rowIndex = readingRows.indexOfFirst { row ->
            row.field == location.field &&
                row.chunk.start <= location.start + when {
                    location.field.startsWith("key") || location.field.startsWith("action") -> 3
                    else -> 0
                } &&
                location.start + when {
                    location.field.startsWith("key") || location.field.startsWith("action") -> 3
                    else -> 0
                } < row.chunk.start + row.chunk.text.length
        }
        // When no row matches, the scroll position stays as it is.
        if (rowIndex >= 0) detailScroll.scrollToItem(recordReadingRowItemIndex(readingRows, rowIndex, taskPanelRow, taskPanelSize), 0)
    }
}
