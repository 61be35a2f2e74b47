/*
 * Draws the restore and delete buttons for one row inside a flow row, wiring each to a callback
 * object built from that row and the shared state. Both buttons read deleting during composition,
 * so while it is true neither can be pressed. The selection and the trash lists go only to the
 * delete path. The model, the pending store and the context go only to restore.
 */
package cn.draridex.jiyi

import android.content.Context

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Restore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

private class TrashRowButtons(
    private val row: TrashRow,
    private val model: RecorderViewModel,
    private val pendingStore: PendingRecordStore,
    private val pendingTrash: MutableState<List<PendingRecord>>,
    private val context: Context,
    private val deleting: MutableState<Boolean>,
    private val trash: State<List<HistoryRecord>>,
    private val selection: MutableState<TrashDeletion>
) : @Composable (FlowRowScope) -> Unit {
    @Composable
    override fun invoke(scope: FlowRowScope) {
        // A new action object is built on every recomposition and captures this row, so each
        // button always acts on the row it was drawn for.
        RecorderTextButton(
            onClick = TrashRestoreAction(
                row = row,
                model = model,
                store = pendingStore,
                pendingTrash = pendingTrash,
                context = context
            ),
            enabled = !deleting.value,
            role = RecorderActionRole.SECONDARY
        ) {
            Icon(Icons.Rounded.Restore, contentDescription = null)
            Text(stringResource(R.string.trash_restore))
        }
        // The DANGER role sets the permanent delete apart from the SECONDARY restore.
        RecorderTextButton(
            onClick = TrashDeleteAction(
                row = row,
                trash = trash,
                pendingTrash = pendingTrash,
                selection = selection
            ),
            enabled = !deleting.value,
            role = RecorderActionRole.DANGER
        ) {
            Icon(Icons.Rounded.DeleteForever, contentDescription = null)
            Text(stringResource(R.string.trash_delete_record))
        }
    }

}
