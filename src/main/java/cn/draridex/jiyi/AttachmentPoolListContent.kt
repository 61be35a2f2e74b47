/*
 * Fills a lazy list with the attachment pool's rows: an optional loading placeholder, then one
 * keyed row per visible file. Each row builds its own open, select, preview, retry, rename and
 * delete actions from shared state holders. The rename and delete actions receive the renaming and
 * deleting states. While the working flag is set, every row is disabled.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** LazyColumn content of the attachment pool: a loading row, then one row per visible file. */
internal class AttachmentPoolListContent(
    private val visible: List<AttachmentPoolListRow>,
    private val files: MutableState<List<AttachmentPoolListRow>?>,
    private val loadFailed: MutableState<Boolean>,
    private val onSelect: ((ChatAttachment) -> Unit)?,
    private val thumbnails: AttachmentPoolThumbnails,
    private val allowChanges: Boolean,
    private val context: Context,
    private val api: RecorderApi,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val renaming: MutableState<ChatAttachment?>,
    private val deleting: MutableState<ChatAttachment?>,
) : (LazyListScope) -> Unit {
    /** The loading row shows only until the first load has finished or failed. */
    override fun invoke(lazyColumn: LazyListScope) {
        if (files.value == null && !loadFailed.value) lazyColumn.item { AttachmentPoolLoadingState() }
        // Rows are keyed by attachment id, so each row's remembered actions stay with the same
        // file when the list is filtered or reordered. A duplicate id would make the lazy list
        // throw.
        lazyColumn.items(
            visible,
            key = { it.file.attachment.id },
        ) { row ->
            val file = row.file.attachment
            val retry = RetryPoolAttachmentAction(context, file, api, allowChanges, scope, working, revision)
            val preview = PreviewAttachmentAction(context, file)
            // Selecting is offered only when changes are allowed and a callback was given. The
            // action is remembered per callback and file, so recomposition reuses the same object.
            val select = onSelect.takeIf { allowChanges }
                ?.let { remember(it, file) { SelectAttachmentAction(it, file) } }
            // A tap selects when selecting is possible. Otherwise it previews when the file is
            // ready or changes are not allowed, and retries in the remaining case. For example, a
            // file that is not ready, with changes allowed and no select callback, is retried.
            AttachmentPoolRow(
                row = row,
                thumbnails = thumbnails,
                enabled = !working.value,
                allowChanges = allowChanges,
                onOpen = select ?: if (row.ready || !allowChanges) preview else retry,
                onSelect = select,
                onAction = preview,
                onRetry = retry,
                onRename = remember(file) { StartRenameAction(file, renaming) },
                onDelete = remember(file) { StartDeleteAction(file, deleting) },
            )
        }
    }
}

/** The placeholder row shown while the pool's first load runs. */
@Composable
internal fun AttachmentPoolLoadingState() {
    LoadingSkeleton { shimmer ->
        Text(
            stringResource(R.string.audit_pool_loading),
            modifier = shimmer.fillMaxWidth().padding(16.dp),
            color = RecorderMuted,
        )
    }
}
