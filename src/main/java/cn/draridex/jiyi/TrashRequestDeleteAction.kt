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
    private val selection: MutableState<TrashDeletion?>
) : () -> Unit {
    override fun invoke() {
        requestDelete(
            trash = trash,
            pendingTrash = pendingTrash,
            selection = selection
        )
    }
}

/**
 * Without a row the whole trash is selected; otherwise the row and the records deleted together
 * with it, limited to the row's own deletion time. A selection that covers nothing clears the
 * selection, so no dialog opens.
 */
internal fun requestDelete(
    trash: State<List<HistoryRecord>>,
    pendingTrash: MutableState<List<PendingRecord>>,
    selection: MutableState<TrashDeletion?>,
    row: TrashRow? = null,
) {
    val historyRecords = if (row == null) {
        trash.value
    } else {
        row.record?.let { record ->
            val relatedIds = overviewRelatedIds(trash.value, record.id)
            trash.value.filter { history -> history.id in relatedIds && history.deletedAt == row.deletedAt }
        } ?: emptyList()
    }
    val pendingRecords = if (row == null) {
        pendingTrash.value
    } else {
        pendingTrash.value.filter { pending -> pending.path == row.pendingPath && pending.deletedAt == row.deletedAt }
    }
    val deletion = TrashDeletion(
        historyRecords.associate { history -> history.id to history.deletedAt },
        pendingRecords.associate { pending -> pending.path to pending.deletedAt },
        row?.title,
    )
    selection.value = if (deletion.count > 0) deletion else null
}
