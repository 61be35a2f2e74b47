/*
 * Holds draft review state per HistoryRecord id in a ViewModel, so it outlives configuration
 * changes. Each accessor creates its state lazily on first access. The result draft starts from
 * record.result and is not refreshed when the record changes, until clear removes that id from all
 * four maps.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class MeetingReviewDrafts : ViewModel() {
    private val entries = mutableMapOf<String, MutableState<RecordingResult>>()
    private val speakerRenames = mutableMapOf<String, MutableList<SpeakerRename>>()
    private val undoEntries = mutableMapOf<String, MutableList<MeetingReviewSnapshot>>()
    private val rememberedEntries = mutableMapOf<String, MutableList<String>>()

    fun get(record: HistoryRecord) = entries.getOrPut(record.id) { mutableStateOf(record.result) }
    fun renames(record: HistoryRecord) = speakerRenames.getOrPut(record.id) { mutableStateListOf() }
    fun undo(record: HistoryRecord) = undoEntries.getOrPut(record.id) { mutableStateListOf() }
    fun remembered(record: HistoryRecord) = rememberedEntries.getOrPut(record.id) { mutableStateListOf() }

    fun clear(id: String) {
        entries.remove(id)
        speakerRenames.remove(id)
        undoEntries.remove(id)
        rememberedEntries.remove(id)
    }
}
