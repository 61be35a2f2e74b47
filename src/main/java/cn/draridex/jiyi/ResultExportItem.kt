/*
 * Renders the export card for a selected record, with fixed spacing below. The export flags come
 * from ExportStateSelector through a derived state, so the card sees new values only when the pair
 * of flags changes structurally.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class ResultExportItem(
    private val selected: HistoryRecord,
    private val uiState: State<RecorderUiState>,
    private val model: RecorderViewModel,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keying on both uiState and selected.id rebuilds the selector when another record is
        // chosen, so it never compares against an old id. For example, exporting record "a" while
        // "b" is selected yields (true, false).
        val (exporting, exportingSelected) =
            remember(
                uiState,
                selected.id,
            ) { derivedStateOf(structuralEqualityPolicy(), ExportStateSelector(uiState, selected)) }.value
        ResultExportCard(
            selected = selected,
            exporting = exporting,
            exportingSelected = exportingSelected,
            model = model,
        )
        Spacer(Modifier.height(14.dp))
    }
}

@Composable
internal fun LazyItemScope.ExportSection(selected: HistoryRecord, model: RecorderViewModel, ui: State<RecorderUiState>) =
    with(ResultExportItem(selected, ui, model)) { Content() }

/**
 * Word and PowerPoint export of one record. Each button opens ExportStyleDialog for its format and
 * starts the export with the chosen style and sections; the file reaches the share sheet through
 * the model. While any export runs both buttons are off, and one for this record shows progress.
 */
@Composable
internal fun ResultExportCard(
    selected: HistoryRecord,
    exporting: Boolean,
    exportingSelected: Boolean,
    model: RecorderViewModel,
) {
    var format by remember(selected.id) { mutableStateOf<String?>(null) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        RecorderButton({ format = "docx" }, Modifier.weight(1f), enabled = !exporting, role = RecorderActionRole.WORD_EXPORT) {
            Text(stringResource(R.string.export_word))
        }
        RecorderButton({ format = "pptx" }, Modifier.weight(1f), enabled = !exporting, role = RecorderActionRole.POWERPOINT_EXPORT) {
            Text(stringResource(R.string.export_powerpoint))
        }
    }
    if (exportingSelected) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp))
    format?.let { chosen ->
        ExportStyleDialog(chosen, { format = null }) { style, sections ->
            format = null
            model.export(jobId = selected.jobId, format = chosen, recordId = selected.id, exportStyle = style.id, sections = sections)
        }
    }
}
