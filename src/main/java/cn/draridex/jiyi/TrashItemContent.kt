/*
 * Draws one entry of the trash list inside a lazy list: its title, a localized deletion time, a
 * right-aligned strip of row actions, and a divider below every row except the last.
 * TrashLazyContent builds one instance holding the whole list and the shared states, then calls
 * invoke for each index. The pending-trash, deleting, trash and selection states are not read
 * here; they go unchanged to TrashRowActions.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

/**
 * items is looked up by position, while rows only supplies the last key for the divider check.
 * TrashLazyContent passes the same list for both, so the two always agree there.
 */
internal class TrashItemContent(
    private val items: List<TrashRow>,
    private val context: Context,
    private val rows: List<TrashRow>,
    private val model: RecorderViewModel,
    private val pendingStore: PendingRecordStore,
    private val pendingTrash: androidx.compose.runtime.MutableState<List<PendingRecord>>,
    private val deleting: androidx.compose.runtime.MutableState<Boolean>,
    private val trash: androidx.compose.runtime.State<List<HistoryRecord>>,
    private val selection: androidx.compose.runtime.MutableState<TrashDeletion?>,
) {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index comes from a lazy list whose count is rows.size, so it stays in bounds only
        // because items and rows are the same list.
        val row = items[index]
        // Keyed on the timestamp and context, so the formatter is built and run again only when
        // one of those changes, not on every recomposition; it uses a medium date, a short time
        // and the first configured locale.
        val deletedAt = remember(row.deletedAt, context) {
            DateFormat.getDateTimeInstance(
                DateFormat.MEDIUM,
                DateFormat.SHORT,
                context.resources.configuration.locales[0],
            ).format(Date(row.deletedAt))
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A row with a record shows the labeled topic title, and one without falls back to
            // row.title; long titles stop at two lines with an ellipsis.
            Text(
                text = row.record?.let { labeledTopicTitle(it) } ?: row.title,
                style = MaterialTheme.typography.bodyLarge,
                color = recorderInk,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = stringResource(R.string.trash_deleted_at, deletedAt),
                style = MaterialTheme.typography.bodySmall,
                color = recorderMuted,
            )
            // End arrangement keeps the actions right-aligned, and FlowRow moves them onto extra
            // lines when the width cannot hold them all.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
            ) {
                TrashRowActions(
                    row = row,
                    model = model,
                    pendingStore = pendingStore,
                    pendingTrash = pendingTrash,
                    context = context,
                    deleting = deleting,
                    trash = trash,
                    selection = selection,
                )
            }
        }
        // No divider after the last row.
        if (row.key != rows.last().key) {
            // Keys are compared instead of indices, which works because lazy-list keys must be
            // unique; rows.last() cannot fail here because a row is being drawn.
            HorizontalDivider()
        }
    }
}
