/*
 * Builds the record-detail screen as the content lambda of a lazy list: invoking it on a
 * LazyListScope adds eight fixed keyed items, then one item per reading row. Rows share the
 * caller's MutableState holders. They read selectionResetKey and highlightSpeakers, toggle
 * highlightSpeakers, and set editingSpeaker, which the playback section also receives.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HistoryLazyListContent(
    private val onBack: () -> Unit,
    private val selected: HistoryRecord,
    private val records: List<HistoryRecord>,
    private val model: RecorderViewModel,
    private val ui: State<RecorderUiState>,
    private val onOpenRecord: (String) -> Unit,
    private val dismissTitleEdit: MutableState<Int>,
    private val editingSpeaker: MutableState<String?>,
    private val onReview: (String) -> Unit,
    private val readingRows: List<ResultReadingRow>,
    private val keywordRows: List<ResultReadingRow>,
    private val location: SourceLocation?,
    private val sectionVisibility: RecordSectionVisibility,
    private val selectionResetKey: MutableState<Int>,
    private val highlightSpeakers: MutableState<Boolean>,
    private val taskManagementKey: String,
) : Function1<LazyListScope, Unit> {
    /**
     * Item keys must stay unique across the whole list. Compose rejects a duplicate key, so no
     * reading row key may repeat or match one of the eight fixed keys.
     */
    override fun invoke(input: LazyListScope) = input.let { lazyColumn ->
        lazyColumn.item(key = "heading") {
            HistoryDetailColumn(onBack, selected, records, model, onOpenRecord, dismissTitleEdit)(this)
        }
        lazyColumn.item(key = "playback") {
            PlaybackSection(selected, sectionVisibility, editingSpeaker, ui)(this)
        }
        lazyColumn.item(key = "review") {
            ReviewActionItem(selected, onReview)(this)
        }
        lazyColumn.item(key = "translation") {
            with(TranslationNoticeItem(selected, model)) { Content() }
        }
        lazyColumn.item(key = "export") {
            with(ResultExportItem(selected, ui, model)) { Content() }
        }
        lazyColumn.item(key = "keywords") {
            // All keyword rows compose inside this one item, so they are not laid out lazily, and
            // they get no speaker-editing callback.
            keywordRows.forEach { resultRow ->
                ResultReadingRow(resultRow, location, selectionResetKey.value, highlightSpeakers.value,
                    { highlightSpeakers.value = it }, selected.result)
            }
        }
        lazyColumn.item(key = "mindmap") {
            // A depth change is saved through the repository under the record's id. The card
            // itself shows selected.mindMapDepth.
            MindMapCard(selected.result.mindMap, selected.mindMapDepth, { depth -> model.historyRepository.setMindMapDepth(selected.id, depth) })
            Spacer(Modifier.height(14.dp))
        }
        lazyColumn.item(key = "captions") {
            SavedLiveCaptionButton(selected.audioPath)
        }
        // Rows that share a ResultRowTypeKey can reuse each other's composition while scrolling.
        lazyColumn.items(readingRows, key = { row -> row.key }, contentType = { row ->
            ResultRowTypeKey(row)
        }) { row ->
            // The record's tasks are shown just above the task-management row.
            if (row.key == taskManagementKey && (selected.result.tasks.isNotEmpty() || selected.result.actionItems.isNotEmpty())) {
                NotebookTaskList(selected, model); Spacer(Modifier.height(14.dp))
            }
            // Reading the .value of both states here makes every row recompose when either state
            // changes.
            ResultReadingRow(row, location, selectionResetKey.value, highlightSpeakers.value,
                { highlightSpeakers.value = it }, selected.result,
                { editingSpeaker.value = it })
        }
    }
}
