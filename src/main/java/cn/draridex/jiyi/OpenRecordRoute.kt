/*
 * Forwards the overview route for an id; unknown ids pass a null long-recording flag.
 */
package cn.draridex.jiyi

internal fun openRecordRoute(
    onOpenRecord: (String) -> Unit,
    records: List<HistoryRecord>,
): (String) -> Unit = { recordId ->
    val record = records.firstOrNull { it.id == recordId }
    onOpenRecord(recordingOverviewRoute(recordId, record?.let(::isLongRecordingForNavigation)))
}
