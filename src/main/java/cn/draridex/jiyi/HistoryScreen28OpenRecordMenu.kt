/*
 * Calls onOpenRecord with the selected record's id prefixed by "parameters:".
 */
package cn.draridex.jiyi

internal class HistoryScreen28OpenRecordMenu(
    private val onOpenRecord: (String) -> Unit,
    private val selected: HistoryRecord,
) : () -> Unit {
    override fun invoke() {
        onOpenRecord("parameters:${selected.id}")
    }
}
