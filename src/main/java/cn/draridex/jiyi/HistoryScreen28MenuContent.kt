/*
 * Composes RecordDetailMoreMenu for the selected record and passes it the model and the
 * login-required callback. Its open callback sends the record's "parameters:" id through
 * onOpenRecord.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable

private class HistoryScreen28MenuContent(
    private val selected: HistoryRecord,
    private val model: RecorderViewModel,
    private val onLoginRequired: () -> Unit,
    private val onOpenRecord: (String) -> Unit,
) {
    @Composable
    internal fun invoke() {
        RecordDetailMoreMenu(
            selected,
            model,
            HistoryScreen28OpenRecordMenu(onOpenRecord, selected),
            onLoginRequired,
        )
    }
}
