/*
 * Scrolls the detail list toward the row that shows a source location. Keyword fields jump to a
 * fixed item when keyword rows exist. Other fields are matched against reading rows by field name
 * and character range, and the first match is scrolled to at a fixed offset.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLocation(location: SourceLocation?, keywordRows: List<ResultReadingRow>, detailScroll: LazyListState, readingRows: List<ResultReadingRow>) {
                        if (location == null) return
                        if (location.field.startsWith("keyword") && keywordRows.isNotEmpty()) {
                            detailScroll.scrollToItem(5)
                            return
                        }
                        val index = readingRows.indexOfFirst {
                            // Fields starting with key or action add 3 to the start before the
                            // range test; keyword fields only reach this point when keywordRows is
                            // empty. For example, with a chunk starting at 10 with length 5 (range
                            // 10 to 14), a start of 12 becomes 15 and does not match.
                            val rangeStart = if (location.field.startsWith("key") || location.field.startsWith("action")) 3 else 0
                            location.field == it.field && location.start + rangeStart in it.chunk.start until (it.chunk.start + it.chunk.text.length)
                        }
                        // When nothing matches, the index is -1 and the scroll is left unchanged;
                        // a match at index 2 scrolls to item 10.
                        if (index >= 0) detailScroll.scrollToItem(index + 8)
                    }
