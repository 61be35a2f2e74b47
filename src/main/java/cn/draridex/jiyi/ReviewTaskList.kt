/*
 * Supplies the LazyColumn content for task editing. Each time it is invoked, it reads the current
 * draft and adds the task editor items through reviewTaskEditors. Their edits go to a new
 * ReviewTaskUpdater that wraps the same shared state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class ReviewTaskList(
    private val draft: MutableState<RecordingResult>,
    private val saving: MutableState<Boolean>,
    private val undo: List<MeetingReviewSnapshot>,
    private val speakerRenames: List<SpeakerRename>,
    private val remembered: List<String>,
    private val category: MutableState<RecordingCategory>
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) = scope.reviewTaskEditors(
        draft.value,
        ReviewTaskUpdater(saving, draft, undo, speakerRenames, remembered, category)
    )
}
