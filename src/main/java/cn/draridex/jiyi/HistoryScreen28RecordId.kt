/*
 * Gives a record's id, or null when the record is null.
 */
package cn.draridex.jiyi

internal object HistoryScreen28RecordId : (HistoryRecord?) -> String? {
    override fun invoke(item: HistoryRecord?) = item?.id
}
