/*
 * Adapts a row list, a back action and a row renderer into a HistoryUntranscribedScreen call,
 * rendering every row through renderRow with its Boolean argument fixed to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable

internal class HistoryUntranscribedContent(
    private val rows: List<HistoryMotionRow>,
    private val onBack: () -> Unit,
    private val renderRow: @Composable (HistoryMotionRow, Boolean) -> Unit
) {
    @Composable
    operator fun invoke() {
        HistoryUntranscribedScreen(
            rows = rows,
            onBack = onBack
        ) { row -> renderRow(row, false) }
    }
}
