/*
 * Turns the trash rows into lazy-list items. LazyColumn calls invoke with its LazyListScope, and
 * each index is keyed by its row and drawn by one shared TrashItemContent.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope

internal class TrashLazyContent(
    private val rows: List<TrashRow>,
    private val context: Context,
    private val model: RecorderViewModel,
    private val pendingStore: PendingRecordStore,
    private val pendingTrash: androidx.compose.runtime.MutableState<List<PendingRecord>>,
    private val deleting: androidx.compose.runtime.MutableState<Boolean>,
    private val trash: androidx.compose.runtime.State<List<HistoryRecord>>,
    private val selection: androidx.compose.runtime.MutableState<TrashDeletion?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazy: LazyListScope) {
        // One renderer is built per invocation and reused for every index, and the same list goes
        // in as both items and rows.
        val rowContent = TrashItemContent(
            items = rows,
            context = context,
            rows = rows,
            model = model,
            pendingStore = pendingStore,
            pendingTrash = pendingTrash,
            deleting = deleting,
            trash = trash,
            selection = selection,
        )
        // Keys tied to each row let item state follow its row when rows are removed, and a null
        // contentType puts every item in one reuse group.
        lazy.items(
            count = rows.size,
            key = { index -> rows[index].key },
            contentType = { null },
            itemContent = { index -> rowContent(this, index) },
        )
    }
}
