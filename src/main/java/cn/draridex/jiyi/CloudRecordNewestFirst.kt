/*
 * Orders history records by createdAt descending, putting the newest first.
 */
package cn.draridex.jiyi

internal class CloudRecordNewestFirst : Comparator<HistoryRecord> {
    override fun compare(left: HistoryRecord, right: HistoryRecord): Int = right.createdAt.compareTo(left.createdAt)
}
