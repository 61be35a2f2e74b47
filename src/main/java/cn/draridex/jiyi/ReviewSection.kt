/*
 * Renders the review editor for the field named by field.value, choosing among an insights view, a
 * task list and a full-size text field. Each path reads the draft from draft.value. Each path also
 * sends edits through a callback object that calls updateDraft with the same shared draft, saving,
 * undo, rename, remembered and category state. Because of this, all three editors write through
 * one route, and the values shown always come from the current draft.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReviewSection(
    record: HistoryRecord,
    field: MutableState<String>,
    draft: MutableState<RecordingResult>,
    saving: MutableState<Boolean>,
    undo: List<MeetingReviewSnapshot>,
    speakerRenames: List<SpeakerRename>,
    remembered: List<String>,
    category: MutableState<RecordingCategory>
) {
    // Keying on field.value throws away the composed subtree and its remembered state whenever the
    // selected field changes, so one field's editor is never reused for another.
    key(field.value) {
        if (field.value == "insights") {
            MeetingReviewInsights(
                draft.value,
                ReviewInsightsUpdater(
                    saving,
                    draft,
                    undo,
                    speakerRenames,
                    remembered,
                    category
                )
            )
        } else {
            // Key points and action items are shown one per line, which mirrors the newline split
            // in ReviewFieldEditor; any unrecognised field falls back to the transcript.
            val text = when (field.value) {
                "summary" -> draft.value.summary
                "key" -> draft.value.keyPoints.joinToString("\n")
                "action" -> draft.value.actionItems.joinToString("\n")
                else -> draft.value.transcript
            }
            // Action items switch to the task editor list when either the draft or the saved
            // record has any tasks, so tasks stay editable even after the draft's own list has
            // been emptied.
            if (field.value == "action" && (draft.value.tasks.isNotEmpty() || record.result.tasks.isNotEmpty())) {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    content = ReviewTaskList(
                        draft,
                        saving,
                        undo,
                        speakerRenames,
                        remembered,
                        category
                    )
                )
            } else {
                ReviewTextField(
                    text,
                    ReviewFieldEditor(
                        record,
                        field,
                        draft,
                        saving,
                        undo,
                        speakerRenames,
                        remembered,
                        category
                    ),
                    Modifier.fillMaxSize(),
                    textStyle = MaterialTheme.typography.bodyLarge.copy(lineHeight = 28.sp),
                    shape = RoundedCornerShape(16.dp),
                    expanded = true
                )
            }
        }
    }
}
