/*
 * Holds a titled set of recording segments with display options and converts it to and from JSON.
 * The checks run at construction, so fromJson throws on invalid entries as well as on missing
 * required keys.
 */
package cn.draridex.jiyi

import java.text.DateFormat
import java.util.Date
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

data class RecordingOverview(
    val title: String,
    val timeZoneId: String,
    val entries: List<RecordingOverviewEntry>,
    val sort: RecordingOverviewSort = RecordingOverviewSort.TIME,
    val compact: Boolean = false
) {
    init {
        require(title.isNotBlank())
        require(entries.map { it.recordId }.distinct().size == entries.size)
        // Entries may be listed in any order, but once sorted by start they must not overlap.
        // Touching is allowed, for example 0–500 followed by 500–900.
        entries.sortedBy { it.startMs }.zipWithNext().forEach { (a, b) -> require(a.endMs <= b.startMs) }
    }

    internal fun toJson() = JSONObject().put("title", title).put("timeZoneId", timeZoneId)
        .put("entries", JSONArray().also { entries.forEach(entries@{ entry -> it.put(entry.toJson()) }) })
        .put("sort", sort.name).put("compact", compact)

    companion object {
        internal fun fromJson(json: JSONObject) = RecordingOverview(
            json.getString("title"), json.optString("timeZoneId", TimeZone.getDefault().id),
            json.getJSONArray("entries").toObjectList(RecordingOverviewEntry::fromJson),
            RecordingOverviewSort.entries.firstOrNull { it.name == json.optString("sort") } ?: RecordingOverviewSort.TIME,
            json.optBoolean("compact")
        )
    }
}

/*
 * Helpers that treat a HistoryRecord either as a plain recording or as the parent of an overview.
 * Each overview entry points at a record by id, with offsets in milliseconds from the parent's
 * start. A record without an overview is wrapped by overviewOrSingle as a one-entry overview
 * spanning its duration, so time formatting always has a zone to use. Roots are records that no
 * other overview lists as a child. Long-recording flags decide whether navigation goes to an
 * "overview:" route.
 */
/**
 * Falls back to the recording's display name when the topic subtitle is blank.
 */
fun overviewRecordTitle(record: HistoryRecord): String = record.topicSubtitle().ifBlank { recordingDisplayName(record.name) }

fun overviewKind(category: RecordingCategory): ChapterKind = when (category) {
    RecordingCategory.MEETING -> ChapterKind.MEETING
    RecordingCategory.PHONE -> ChapterKind.COMMUNICATION
    RecordingCategory.CLASSROOM -> ChapterKind.CLASSROOM
    RecordingCategory.INTERVIEW -> ChapterKind.INTERVIEW
    RecordingCategory.OTHER -> ChapterKind.OTHER
}

/**
 * Not a strict inverse of overviewKind: any ChapterKind outside the four listed maps to OTHER.
 */
fun overviewCategory(kind: ChapterKind): RecordingCategory = when (kind) {
    ChapterKind.MEETING -> RecordingCategory.MEETING
    ChapterKind.COMMUNICATION -> RecordingCategory.PHONE
    ChapterKind.CLASSROOM -> RecordingCategory.CLASSROOM
    ChapterKind.INTERVIEW -> RecordingCategory.INTERVIEW
    else -> RecordingCategory.OTHER
}

/**
 * The fallback takes the device's default zone, so its times follow the current device setting; a
 * negative duration is clamped to an empty span.
 */
fun HistoryRecord.overviewOrSingle(): RecordingOverview = recordingOverview ?: RecordingOverview(
    title = overviewRecordTitle(this),
    timeZoneId = TimeZone.getDefault().id,
    entries = listOf(RecordingOverviewEntry(
        recordId = id,
        startMs = 0L,
        endMs = durationMs.coerceAtLeast(0L),
        kind = overviewKind(category)
    ))
)

fun sortedOverviewEntries(overview: RecordingOverview): List<RecordingOverviewEntry> {
    // Breaking start ties by recordId keeps the order stable between calls; IMPORTANCE puts higher
    // ranks first, and CATEGORY follows ChapterKind declaration order.
    val stable = compareBy<RecordingOverviewEntry> { it.startMs }.thenBy { it.recordId }
    val comparator: Comparator<RecordingOverviewEntry> = when (overview.sort) {
        RecordingOverviewSort.TIME -> stable
        RecordingOverviewSort.IMPORTANCE -> compareByDescending<RecordingOverviewEntry> { it.importance.rank }.then(stable)
        RecordingOverviewSort.CATEGORY -> compareBy<RecordingOverviewEntry> { it.kind.ordinal }.then(stable)
    }
    return overview.entries.sortedWith(comparator)
}

fun overviewRootRecords(records: List<HistoryRecord>): List<HistoryRecord> {
    // An entry that points back at its own record is ignored, so a parent that lists itself still
    // counts as a root.
    val childIds = records.flatMap { record ->
        record.recordingOverview?.entries.orEmpty()
            .filter { it.recordId != record.id }
            .map { it.recordId }
    }.toSet()
    return records.filterNot { it.id in childIds }
}

/**
 * A re-recorded item keeps the previous flag even when it is null; only a brand-new recording is
 * classified by its duration.
 */
fun classifyNewRecording(previous: HistoryRecord?, durationMs: Long): Boolean? = if (previous != null) previous.longRecording else isLongRecording(durationMs)

fun isLongRecordingForNavigation(record: HistoryRecord): Boolean = record.longRecording ?: isLongRecording(record.durationMs)

/**
 * Pending audio ids never get the overview route, and a null flag counts as not long, so ("a",
 * true) gives "overview:a" while ("a", null) gives "a".
 */
fun recordingOverviewRoute(id: String, longRecording: Boolean? = null): String = if (!id.startsWith("pending-audio:") && longRecording == true) "overview:$id" else id

/**
 * An unflagged record counts as long only if it has an overview and runs more than two hours.
 */
fun isLongRecordingCard(record: HistoryRecord): Boolean = record.longRecording == true || (record.longRecording == null && record.recordingOverview != null && isLongRecording(record.durationMs))

fun overviewPreviewTitles(parent: HistoryRecord, records: Map<String, HistoryRecord>): List<String> {
    val stable = compareBy<RecordingOverviewEntry> { it.startMs }.thenBy { it.recordId }
    // Children are taken in start order, skipping self entries, ids with no loaded record and
    // blank titles, and at most three titles are kept.
    return parent.recordingOverview?.entries.orEmpty().sortedWith(stable).asSequence()
        .filter { it.recordId != parent.id }.mapNotNull { records[it.recordId] }
        .map { overviewRecordTitle(it) }.filter { it.isNotBlank() }.take(3).toList()
}

/**
 * The id itself is always included, even when no record matches it.
 */
fun overviewRelatedIds(records: List<HistoryRecord>, id: String): Set<String> = setOf(id) + records.firstOrNull { it.id == id }?.recordingOverview?.entries.orEmpty().map { it.recordId }

fun HistoryRecord.overviewDay(offsetMs: Long): String = RecordingOverviewTimes(startedAt, durationMs, overviewOrSingle().timeZoneId).day(offsetMs)

fun HistoryRecord.overviewClock(offsetMs: Long): String = RecordingOverviewTimes(startedAt, durationMs, overviewOrSingle().timeZoneId).clock(offsetMs)

fun HistoryRecord.overviewDetailDate(records: List<HistoryRecord>): String {
    // Overview of the record that lists this one as a child entry, if any.
    val parent = records.firstOrNull { record -> record.id != id && record.recordingOverview?.entries.orEmpty().any { it.recordId == id } }?.recordingOverview
    return DateFormat.getDateTimeInstance().apply {
        // With a parent, the date uses the parent's zone and this record's startedAt if it is
        // positive; otherwise it uses the default zone and createdAt.
        parent?.let { timeZone = TimeZone.getTimeZone(it.timeZoneId) }
    }.format(Date(if (parent != null && startedAt > 0L) startedAt else createdAt))
}

// Recordings longer than two hours count as long.
fun isLongRecording(durationMs: Long): Boolean = durationMs > 2L * 60L * 60L * 1000L
