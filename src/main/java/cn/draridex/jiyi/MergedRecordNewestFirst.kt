/*
 * Sorts history records newest first by comparing createdAt in reverse order.
 */
package cn.draridex.jiyi

internal class MergedRecordNewestFirst : Comparator<HistoryRecord> {
    override fun compare(left: HistoryRecord, right: HistoryRecord): Int = right.createdAt.compareTo(left.createdAt)
}
