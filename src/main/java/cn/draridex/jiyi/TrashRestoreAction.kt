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
