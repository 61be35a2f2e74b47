/*
 * Takes each edited RecordingResult from the task editors and hands it to updateDraft, along with
 * the saving flag, draft, undo history, speaker renames, remembered list and category.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ReviewTaskUpdater(
    private val saving: MutableState<Boolean>,
    private val draft: MutableState<RecordingResult>,
    private val undo: List<MeetingReviewSnapshot>,
    private val speakerRenames: List<SpeakerRename>,
    private val remembered: List<String>,
    private val category: MutableState<RecordingCategory>
) : (RecordingResult) -> Unit {
    override fun invoke(it: RecordingResult) {
        updateDraft(
            saving,
            draft,
            undo,
            speakerRenames,
            remembered,
            category,
            it
        )
    }
}
