/*
 * Places the trash list in a settings column as a height-capped LazyColumn. invoke passes the
 * captured rows, view model, pending store and shared states on to TrashLazyContent, which fills
 * the list. The ColumnScope argument lets callers invoke it from inside a Column.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TrashSettingsContent(
    private val rows: List<TrashRow>,
    private val context: Context,
    private val model: RecorderViewModel,
    private val pendingStore: PendingRecordStore,
    private val pendingTrash: androidx.compose.runtime.MutableState<List<PendingRecord>>,
    private val deleting: androidx.compose.runtime.MutableState<Boolean>,
    private val trash: androidx.compose.runtime.State<List<HistoryRecord>>,
    private val selection: androidx.compose.runtime.MutableState<TrashDeletion?>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The 560dp height cap gives the lazy list a finite bound even when its parent offers
        // unbounded height, so it can be measured there. Shorter lists take only the height they
        // need, and longer ones scroll inside the cap.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 560.dp),
            content = TrashLazyContent(
                rows = rows,
                context = context,
                model = model,
                pendingStore = pendingStore,
                pendingTrash = pendingTrash,
                deleting = deleting,
                trash = trash,
                selection = selection,
            ),
        )
    }
}
