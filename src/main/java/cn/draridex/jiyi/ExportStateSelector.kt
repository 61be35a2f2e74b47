/*
 * Reads the current UI state and returns whether any export is running, paired with whether it
 * targets the selected record.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.State

internal class ExportStateSelector(
    private val uiState: State<RecorderUiState>,
    private val selected: HistoryRecord,
) : () -> Pair<Boolean, Boolean> {
    override fun invoke(): Pair<Boolean, Boolean> {
        val resolved = uiState.value
        return resolved.isExporting to (resolved.exportingRecordId == selected.id)
    }
}
