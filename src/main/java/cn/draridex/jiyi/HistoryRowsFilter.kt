/*
 * A predicate over pending records that leaves the decision entirely to
 * HistoryProcessing.includes.
 */
package cn.draridex.jiyi

internal class HistoryRowsFilter(
    private val processing: HistoryProcessing
) : (PendingRecord) -> Boolean {

    override fun invoke(record: PendingRecord): Boolean {
        return processing.includes(record)
    }
}
