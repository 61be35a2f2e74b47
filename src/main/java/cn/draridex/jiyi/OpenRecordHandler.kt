/*
 * Opens a record's overview route. An id missing from recordsById passes null as the
 * long-recording flag.
 */
package cn.draridex.jiyi

internal class OpenRecordHandler(
    private val onOpenRecord: (String) -> Unit,
    private val recordsById: Map<String, HistoryRecord>,
) : Function1<String, Unit> {
    override fun invoke(id: String) {
        onOpenRecord(recordingOverviewRoute(id, recordsById[id]?.let(::isLongRecordingForNavigation)))
    }
}
