/*
 * Maps a possibly null record to its id, giving null when the record is null.
 */
package cn.draridex.jiyi

internal object HistoryScreenRecordId : (HistoryRecord?) -> String? {
    override fun invoke(record: HistoryRecord?): String? = record?.id
}
