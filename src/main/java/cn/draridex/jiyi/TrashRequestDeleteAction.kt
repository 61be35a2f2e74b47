/*
 * Wraps a bulk delete request as a no-argument callback that hands both trash lists and the
 * selection state to requestDelete without naming a row.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class TrashRequestDeleteAction(
    private val trash: State<List<HistoryRecord>>,
    private val pendingTrash: MutableState<List<PendingRecord>>,
    private val selection: MutableState<TrashDeletion>
) : () -> Unit {
    override fun invoke() {
        requestDelete(
            trash = trash,
            pendingTrash = pendingTrash,
            selection = selection
        )
    }
}
