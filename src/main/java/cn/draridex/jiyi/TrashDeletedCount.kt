/*
 * Runs the requested trash deletion against the view model's history repository and the pending
 * store, and returns the count that delete reports.
 */
package cn.draridex.jiyi

import android.content.Context

internal suspend fun trashDeletedCount(
    requested: TrashDeletion,
    context: Context,
    model: RecorderViewModel,
    pendingStore: PendingRecordStore,
): Int {
    return requested.delete(
        context = context,
        repository = model.historyRepository,
        queue = pendingStore,
    )
}
