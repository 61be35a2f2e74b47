/*
 * Binds one trash row into a no-argument callback that calls requestDelete for that row, passing
 * both trash lists and the selection state along.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class TrashDeleteAction(
    private val row: TrashRow,
    private val trash: State<List<HistoryRecord>>,
    private val pendingTrash: MutableState<List<PendingRecord>>,
    private val selection: MutableState<TrashDeletion>
) : () -> Unit {
    override fun invoke() {
        requestDelete(
            trash = trash,
            pendingTrash = pendingTrash,
            selection = selection,
            row = row
        )
    }
}
