package cn.draridex.jiyi

fun overviewRecordTitle(record: HistoryRecord): String = record.topicSubtitle()
    .ifBlank { record.name.recordingDisplayName() }

fun overviewKind(category: RecordingCategory): ChapterKind = when (category) {
    RecordingCategory.MEETING -> ChapterKind.MEETING
    RecordingCategory.PHONE -> ChapterKind.COMMUNICATION
    RecordingCategory.CLASSROOM -> ChapterKind.CLASSROOM
    RecordingCategory.INTERVIEW -> ChapterKind.INTERVIEW
    RecordingCategory.OTHER -> ChapterKind.OTHER
}

fun overviewCategory(kind: ChapterKind): RecordingCategory = when (kind) {
    ChapterKind.MEETING -> RecordingCategory.MEETING
    ChapterKind.COMMUNICATION -> RecordingCategory.PHONE
    ChapterKind.CLASSROOM -> RecordingCategory.CLASSROOM
    ChapterKind.INTERVIEW -> RecordingCategory.INTERVIEW
    else -> RecordingCategory.OTHER
}

/**
 * The fallback uses the device's current time zone and one entry spanning the whole record. A
 * negative duration is clamped to zero.
 */
fun HistoryRecord.overviewOrSingle(): RecordingOverview = recordingOverview ?: RecordingOverview(
    title = overviewRecordTitle(this),
    timeZoneId = java.util.TimeZone.getDefault().id,
    entries = listOf(
        RecordingOverviewEntry(
            recordId = id,
            startMs = 0L,
            endMs = durationMs.coerceAtLeast(0L),
            kind = overviewKind(category),
        ),
    ),
)

fun sortedOverviewEntries(overview: RecordingOverview): List<RecordingOverviewEntry> {
    val byTime = compareBy<RecordingOverviewEntry> { it.startMs }.thenBy { it.recordId }
    val ordering = when (overview.sort) {
        RecordingOverviewSort.TIME -> byTime
        // Higher rank comes first. Ties fall back to time, then id, so the order is deterministic.
        RecordingOverviewSort.IMPORTANCE -> compareByDescending<RecordingOverviewEntry> { it.importance.rank }.then(byTime)
        // This follows ChapterKind declaration order, so reordering that enum changes this sort.
        RecordingOverviewSort.CATEGORY -> compareBy<RecordingOverviewEntry> { it.kind.ordinal }.then(byTime)
    }
    return overview.entries.sortedWith(ordering)
}

fun overviewRootRecords(records: List<HistoryRecord>): List<HistoryRecord> {
    // Collect ids listed as entries of another record's overview. A record that lists its own id
    // is not hidden by that entry.
    val childRecords = records.flatMap { parent -> parent.recordingOverview?.entries.orEmpty().filter { it.recordId != parent.id }.map { it.recordId } }.toSet()
    return records.filterNot { it.id in childRecords }
}

fun classifyNewRecording(
    previous: HistoryRecord?,
    durationMs: Long,
): Boolean? = if (previous != null) previous.longRecording else isLongRecording(durationMs)

fun isLongRecordingForNavigation(record: HistoryRecord): Boolean = record.longRecording ?: isLongRecording(record.durationMs)

fun recordingOverviewRoute(id: String, longRecording: Boolean? = null): String =
    if (!id.startsWith("pending-audio:") && longRecording == true) "overview:$id" else id

/**
 * An explicit flag wins. With no flag, the duration decides only for records that already have an
 * overview.
 */
fun isLongRecordingCard(record: HistoryRecord): Boolean = record.longRecording == true || record.longRecording == null && record.recordingOverview != null && isLongRecording(record.durationMs)

fun overviewPreviewTitles(parent: HistoryRecord, records: Map<String, HistoryRecord>): List<String> = parent.recordingOverview?.entries.orEmpty()
    .sortedWith(compareBy<RecordingOverviewEntry> { it.startMs }.thenBy { it.recordId })
    .asSequence()
    .filter { it.recordId != parent.id }
    .mapNotNull { records[it.recordId] }
    .map(::overviewRecordTitle)
    .filter { it.isNotBlank() }
    .take(3)
    .toList()

fun overviewRelatedIds(records: List<HistoryRecord>, id: String): Set<String> =
    setOf(id) + records.firstOrNull { it.id == id }?.recordingOverview?.entries.orEmpty().map { it.recordId }

fun HistoryRecord.overviewDay(offsetMs: Long): String {
    // With no start time, return the whole-day index of the offset. For example, 90_000_000 gives
    // "1".
    if (startedAt <= 0L) return (offsetMs / 86_400_000L).toString()
    val overview = overviewOrSingle()
    return java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT).apply {
        timeZone = java.util.TimeZone.getTimeZone(
            overview.timeZoneId,
        )
    }.format(java.util.Date(startedAt + offsetMs))
}

fun HistoryRecord.overviewDate(offsetMs: Long): String {
    // Floor the offset to whole days. For example, 90_000_000 becomes 86_400_000.
    if (startedAt <= 0L) return recordingTime(offsetMs / 86_400_000L * 86_400_000L)
    val overview = overviewOrSingle()
    return java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).apply {
        timeZone = java.util.TimeZone.getTimeZone(overview.timeZoneId)
    }.format(java.util.Date(startedAt + offsetMs))
}

fun HistoryRecord.overviewClock(offsetMs: Long): String {
    if (startedAt <= 0L) return recordingTime(offsetMs)
    val overview = overviewOrSingle()
    // Compare against the last millisecond, not the end, so a recording ending exactly at midnight
    // stays on one day. For example, 23:00 plus one hour checks 23:59:59.999.
    val includeMonthAndDay = overviewDay(0L) != overviewDay((durationMs - 1L).coerceAtLeast(0L))
    return (if (includeMonthAndDay) {
        java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT)
    } else {
        java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT)
    }).apply {
        timeZone = java.util.TimeZone.getTimeZone(overview.timeZoneId)
    }.format(java.util.Date(startedAt + offsetMs))
}

fun HistoryRecord.overviewDetailDate(records: List<HistoryRecord>): String {
    val parent = records.firstOrNull { parentCandidate ->
        parentCandidate.id != id && parentCandidate.recordingOverview?.entries.orEmpty().any { it.recordId == id }
    }
    val overview = parent?.recordingOverview
    val formatter = java.text.DateFormat.getDateTimeInstance().apply {
        if (overview != null) {
            timeZone = java.util.TimeZone.getTimeZone(overview.timeZoneId)
        }
    }
    // startedAt is used only when a parent overview is found. Otherwise createdAt is shown in the
    // default zone.
    return formatter.format(java.util.Date(if (overview != null && startedAt > 0L) startedAt else createdAt))
}

/**
 * 7_200_000 ms is two hours. A recording of exactly two hours is not long.
 */
fun isLongRecording(durationMs: Long): Boolean = durationMs > 7_200_000L
