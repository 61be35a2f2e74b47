/*
 * Renders the export card for a selected record, with fixed spacing below. The export flags come
 * from ExportStateSelector through a derived state, so the card sees new values only when the pair
 * of flags changes structurally.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Modifier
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
