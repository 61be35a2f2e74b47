/*
 * Holds pending and finished history records together as one immutable value, compared by content.
 */
package cn.draridex.jiyi

internal data class HistoryListState(
    val pending: List<PendingRecord>,
    val records: List<HistoryRecord>
)
