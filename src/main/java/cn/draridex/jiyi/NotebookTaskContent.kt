/*
 * Renders one notebook task row per lazy-list index, followed by a spacer. It takes the task from
 * items and passes the selected record and the view model to NotebookTaskRow.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class NotebookTaskContent(
    private val items: List<MeetingTask>,
    private val selected: HistoryRecord,
    private val model: RecorderViewModel,
    private val notebookTasks: List<MeetingTask>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val task = items[index]
        NotebookTaskRow(task, selected, model)
        // The index equal to notebookTasks.lastIndex gets 14.dp of space below it, and every other
        // index gets 8.dp.
        Spacer(Modifier.height(if (index == notebookTasks.lastIndex) 14.dp else 8.dp))
    }
}
