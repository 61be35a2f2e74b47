/*
 * Uses a task's id as its identity and provides a composable that shows the example label in muted
 * text only for example history records.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal fun taskIdentity(task: MeetingTask): String = task.id

/** Shows the example label for example records.*/
@Composable
internal fun NotebookRecordTools(record: HistoryRecord) {
        if (record.isExample) Text(
            stringResource(R.string.example_label),
            color = recorderMuted,
        )
}
