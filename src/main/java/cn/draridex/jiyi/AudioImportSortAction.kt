/*
 * Applies a sort mode to the model, then jumps the list back to its first row.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListState

private class AudioImportSortAction(
    private val model: AudioImportModel,
    private val mode: AudioSort,
    private val listState: LazyListState
) : () -> Unit {
    override fun invoke() {
        model.sort(mode)
        listState.requestScrollToItem(0)
    }
}
