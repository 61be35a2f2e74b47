/*
 * Renders a notebook's task list as card segments. Each row's checked state comes from the
 * record's completed set, keyed by the task's identity. Toggling a row writes the new state
 * through the view model's history repository. A button hands the task to a calendar app through
 * an insert intent. When structured tasks are absent, the list is built from the result's action
 * items.
 */
package cn.draridex.jiyi

import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun NotebookTaskLabel() {
    Text(
        text = stringResource(R.string.aigc_generated_label),
        color = recorderMuted,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Structured tasks win whenever non-empty; otherwise every action item is wrapped through the
 * MeetingTask constructor, so a result with neither yields an empty list.
 */
fun RecordingResult.notebookTasks(): List<MeetingTask> =
    tasks.ifEmpty { actionItems.map(::MeetingTask) }

@Composable
fun NotebookTaskRow(
    task: MeetingTask,
    record: HistoryRecord,
    model: RecorderViewModel
) {
    val context = LocalContext.current
    val identity = taskIdentity(task)
    // Derived from the passed record rather than local state, so a toggle shows only once the
    // caller supplies a record containing the change.
    val done = identity in record.completedTasks
    Column {
        // The whole row is the toggle target, so a tap anywhere on the text or box flips
        // completion.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = done,
                    role = Role.Checkbox,
                    onValueChange = { completed ->
                        model.historyRepository.completeTask(record.id, identity, completed)
                    }
                )
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A null callback makes the box display-only, leaving the row's toggleable as the
            // single handler so one tap isn't processed twice.
            Checkbox(checked = done, onCheckedChange = null)
            Column(Modifier.weight(1f)) {
                Text(task.text())
                if (done) Text(
                    text = stringResource(R.string.tasks_completed),
                    color = recorderMuted
                )
            }
        }
        RecorderTextButton(
            onClick = {
                runCatching {
                    // Any failure to start the activity, such as no app handling the insert, is
                    // caught and reported with a toast instead of crashing.
                    context.startActivity(Intent(Intent.ACTION_INSERT).apply {
                        data = CalendarContract.Events.CONTENT_URI
                        // The title takes the raw task field, while the description uses the
                        // formatted text passed through labeledAiText.
                        putExtra(CalendarContract.Events.TITLE, task.task)
                        putExtra(CalendarContract.Events.DESCRIPTION, context.labeledAiText(task.text()))
                    })
                }.onFailure {
                    TopToast.show(context.getString(R.string.tasks_calendar_missing))
                }
            },
            modifier = Modifier.heightIn(min = 44.dp)
        ) { Text(stringResource(R.string.tasks_to_calendar), textAlign = TextAlign.Center) }
    }
}

// One segment of a grouped card: only the first segment rounds its top corners
// and only the last one rounds its bottom corners.
@Composable
fun NotebookTaskGroupPart(
    first: Boolean = false,
    last: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val top = if (first) 14.dp else 0.dp
    val bottom = if (last) 14.dp else 0.dp
    Surface(shape = RoundedCornerShape(top, top, bottom, bottom), color = recorderSurface) {
        // Padding mirrors the corners: a middle segment gets no vertical padding, so stacked
        // segments join flush and only the 12dp spacing separates children.
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = if (first) 14.dp else 0.dp, end = 14.dp, bottom = if (last) 14.dp else 0.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/**
 * A record's tasks as one grouped card: the generated-content label on top, then one row per task
 * from notebookTasks, the last segment closing the card.
 */
@Composable
fun NotebookTaskList(record: HistoryRecord, model: RecorderViewModel) {
    val tasks = record.result.notebookTasks()
    Column {
        NotebookTaskGroupPart(first = true, last = tasks.isEmpty()) { NotebookTaskLabel() }
        tasks.forEachIndexed { index, task ->
            NotebookTaskGroupPart(last = index == tasks.lastIndex) { NotebookTaskRow(task, record, model) }
        }
    }
}
