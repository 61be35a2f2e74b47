/*
 * Turns text typed into one review field into a new draft and passes it to updateDraft along with
 * the shared saving, undo, rename, remembered and category state. The value of field picks which
 * part of the draft changes: "summary" replaces the summary, "key" and "action" split the text
 * into lists, and any other value treats the text as the transcript.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ReviewFieldEditor(
    private val record: HistoryRecord,
    private val field: MutableState<String>,
    private val draft: MutableState<RecordingResult>,
    private val saving: MutableState<Boolean>,
    private val undo: List<MeetingReviewSnapshot>,
    private val speakerRenames: List<SpeakerRename>,
    private val remembered: List<String>,
    private val category: MutableState<RecordingCategory>
) : (String) -> Unit {
    override fun invoke(text: String) {
        // Splitting on newlines keeps blank lines as empty entries, so "a\n\nb" becomes ["a", "",
        // "b"] and empty text becomes [""].
        updateDraft(
            saving, draft, undo, speakerRenames, remembered, category, when (field.value) {
                "summary" -> draft.value.copy(summary = text)
                "key" -> draft.value.copy(keyPoints = text.split('\n'))

                "action" -> draft.value.copy(actionItems = text.split('\n'))

                // An unchanged transcript gets the record's original segments back
                else -> if (text == record.result.transcript) {
                    draft.value.copy(transcript = text, segments = record.result.segments)
                } else {
                    // Any other transcript text is applied to the current draft through
                    // withTranscriptEdit.
                    draft.value.withTranscriptEdit(text)
                }
            }
        )
    }
}
