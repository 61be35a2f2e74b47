/*
 * Per-index span lookup for the history grid; indices must match positions in entries, and one
 * outside it throws.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Recordings take one cell; every other entry spans the full line.
internal class RecordingGridItemSpan(private val entries: List<HistoryEntry>) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * With maxLineSpan 3, a header at index 0 gets span 3, while a recording at index 1 gets span
     * 1.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        GridItemSpan(if (entries[index] is HistoryEntry.Recording) 1 else scope.maxLineSpan)
}
