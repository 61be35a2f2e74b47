/*
 * Renders the top block of a record's detail view as one lazy-list item: a header with back action
 * and overflow menu, the editable title, and the date line. The class is a composable function
 * object taking LazyItemScope, so it fits wherever item content is expected, though the scope goes
 * unused. Title edit callbacks are each built from the model and selected record.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class HistoryDetailColumn(
    private val onBack: () -> Unit,
    private val selected: HistoryRecord,
    private val records: List<HistoryRecord>,
    private val model: RecorderViewModel,
    private val onOpenRecord: (String) -> Unit,
    private val dismissTitleEdit: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            RecordDetailHeader(onBack = onBack) {
                RecordDetailMoreMenu(selected, model, HistoryScreen28OpenRecordMenu(onOpenRecord, selected))
            }
            // dismissTitleEdit.value is read during composition, so changing that counter
            // recomposes the title with the new value.
            RecordingDetailTitle(
                selected,
                dismissTitleEdit.value,
                HistoryScreenRenameSubtitle(model, selected),
                HistoryScreenRenameRecord(model, selected),
                HistoryScreenMainTitleTaken(model, selected)
            )
            // The date text is derived from the selected record together with the whole records
            // list.
            Text(selected.overviewDetailDate(records), color = recorderMuted)
            Spacer(Modifier.height(14.dp))
        }
    }
}
