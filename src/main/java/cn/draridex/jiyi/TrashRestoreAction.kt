/*
 * Binds one trash row, the model, the pending store, the pending trash state and a context into a
 * no-argument callback that calls restore for that row.
 */
package cn.draridex.jiyi

import android.content.Context

import androidx.compose.runtime.MutableState

internal class TrashRestoreAction(
    private val row: TrashRow,
    private val model: RecorderViewModel,
    private val store: PendingRecordStore,
    private val pendingTrash: MutableState<List<PendingRecord>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        restore(
            model = model,
            store = store,
            pendingTrash = pendingTrash,
            context = context,
            row = row
        )
    }
}

/**
 * Restores one row, a history record with the records trashed together with it or a pending
 * recording, and reloads the pending trash. The result is how many items left the trash; a
 * positive count shows a toast and a failure is reported through RecorderFeedback.
 */
internal fun restore(
    model: RecorderViewModel,
    store: PendingRecordStore,
    pendingTrash: MutableState<List<PendingRecord>>,
    context: Context,
    row: TrashRow,
): Result<Int> = runCatching {
    val historyId = row.record?.id
    if (historyId != null) {
        val before = model.historyRepository.trash.value.size
        model.historyRepository.restore(historyId)
        (before - model.historyRepository.trash.value.size).coerceAtLeast(0)
    } else {
        store.restore(checkNotNull(row.pendingPath))
        val before = pendingTrash.value.size
        pendingTrash.value = store.load(includeDeleted = true).filter { it.deletedAt > 0L }
        (before - pendingTrash.value.size).coerceAtLeast(0)
    }
}.onSuccess { restoredCount ->
    if (restoredCount > 0) {
        TopToast.show(context.getString(R.string.trash_restored_count, restoredCount))
    }
}.onFailure { error ->
    RecorderFeedback.show(
        RecorderFailure(
            owner = "trash-restore",
            detail = error.localizedMessage.orEmpty(),
            summary = context.getString(R.string.trash_operation_failed),
        ),
    )
}
