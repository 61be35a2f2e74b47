/*
 * Renders one history row by forwarding the recorder state, view model and callbacks to the
 * HistoryMotionRow composable. It adds the overview preview titles for long recording cards and
 * the subtitle setting read from useSubtitleState. It also supplies an open handler that turns ids
 * into routes and a delete handler that parks the action in confirmDeleteState.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

internal class HistoryRowContent(
    private val recordsById: Map<String, HistoryRecord>,
    private val uiState: State<RecorderUiState>,
    private val model: RecorderViewModel,
    private val guest: Boolean,
    private val onTranscriptionLogin: (String) -> Unit,
    private val cardDates: RecordingCardDateFormatter,
    private val useSubtitleState: MutableState<Boolean>,
    private val onOpenRecord: (String) -> Unit,
    private val confirmDeleteState: MutableState<(() -> Unit)?>,
) {
    @Composable
    operator fun invoke(row: HistoryMotionRow, visible: Boolean) {
        // Only long recording cards show the titles of their overview parts.
        val previewTitles = remember(row.record, recordsById) {
            // A row with no record, or with a record that is not a long recording card, gets an
            // empty list. The titles are recomputed only when row.record or recordsById changes.
            row.record?.takeIf(::isLongRecordingCard)?.let { record ->
                overviewPreviewTitles(record, recordsById)
            }.orEmpty()
        }
        // A new OpenRecordHandler is built on every recomposition. ConfirmDeleteHandler is
        // remembered without keys, so it keeps the first confirmDeleteState it was given.
        HistoryMotionRow(
            row = row,
            ui = uiState,
            model = model,
            modifier = Modifier,
            useSubtitle = useSubtitleState.value,
            onOpenRecord = OpenRecordHandler(onOpenRecord, recordsById),
            onDelete = remember { ConfirmDeleteHandler(confirmDeleteState) },
            guest = guest,
            overviewTitles = previewTitles,
            grid = visible,
            onTranscriptionLogin = onTranscriptionLogin,
            dateFormatter = cardDates,
        )
    }
}
