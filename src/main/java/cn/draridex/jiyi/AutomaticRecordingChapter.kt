/*
 * Splits a recording that carries automatic chapters into one child record per chapter, plus a
 * parent with an overview. Chapters round-trip through JSON. automaticOverviewRecords validates
 * order and bounds and copies the source into chapter-relative children. It then links them
 * through overview entries that point at the child ids.
 */
package cn.draridex.jiyi

import java.util.TimeZone

import org.json.JSONObject

data class AutomaticRecordingChapter(
    val startMs: Long,
    val endMs: Long,
    val kind: ChapterKind,
    val importance: RecordingImportance,
    val result: RecordingResult
) {
    init {
        // Spans must be non-empty and non-negative, and a chapter's result may not hold chapters
        // itself, so chapters never nest.
        require(startMs >= 0 && endMs > startMs && result.chapters.isEmpty())
    }

    fun toJson(): JSONObject = JSONObject()
        .put("startMs", startMs)
        .put("endMs", endMs)
        .put("kind", kind.name)
        .put("importance", importance.name)
        .put("result", result.toJson())

    companion object {
        // valueOf throws on an unknown enum name, and the init checks run on the parsed values.
        fun fromJson(json: JSONObject): AutomaticRecordingChapter =
            AutomaticRecordingChapter(
                startMs = json.getLong("startMs"),
                endMs = json.getLong("endMs"),
                kind = ChapterKind.valueOf(json.getString("kind")),
                importance = RecordingImportance.valueOf(json.getString("importance")),
                result = RecordingResult.fromJson(json.getJSONObject("result"), false)
            )
    }
}

internal fun automaticOverviewRecords(
    source: HistoryRecord
): Pair<HistoryRecord, List<HistoryRecord>> {
    val chapters = source.result.chapters
    require(chapters.isNotEmpty())
    // Chapters must be sorted and must not overlap; touching bounds such as end 5000 followed by
    // start 5000 pass.
    require(chapters.zipWithNext().all { (left, right) -> left.endMs <= right.startMs })
    require(chapters.all { chapter ->
        chapter.endMs <= source.durationMs && chapter.result.transcript.isNotBlank()
    })
    // Child ids get an index suffix, such as "rec-chapter-0". Marks in the inclusive range are
    // rebased: 12000 in 10000..20000 becomes 2000. A boundary mark appears in both neighbouring
    // chapters.
    val childRecords = chapters.mapIndexed { index, chapter ->
        source.copy(
            id = "${source.id}-chapter-$index",
            jobId = "${source.jobId}-chapter-$index",
            name = chapter.result.subtitle,
            result = chapter.result,
            startedAt = source.startedAt.takeIf { it > 0L }?.plus(chapter.startMs) ?: 0L,
            durationMs = chapter.endMs - chapter.startMs,
            audioStartMs = source.audioStartMs + chapter.startMs,
            audioDurationMs = chapter.endMs - chapter.startMs,
            category = overviewCategory(chapter.kind),
            marks = source.marks
                .filter { it in chapter.startMs..chapter.endMs }
                .map { it - chapter.startMs },
            customSubtitle = null,
            recordingOverview = null,
        )
    }
    // Falls back to the name without its extension, so "talk.m4a" becomes "talk".
    val customSubtitle = source.customSubtitle?.takeIf(String::isNotBlank)
        ?: source.name.substringBeforeLast('.')
    // Entries use the same index as childRecords, so each recordId resolves to its chapter's
    // child.
    val overview = RecordingOverview(
        title = customSubtitle,
        timeZoneId = TimeZone.getDefault().id,
        entries = chapters.mapIndexed { index, chapter ->
            RecordingOverviewEntry(
                recordId = childRecords[index].id,
                startMs = chapter.startMs,
                endMs = chapter.endMs,
                kind = chapter.kind,
                importance = chapter.importance,
            )
        },
    )
    // The parent's chapters are cleared because the overview entries now represent them.
    return source.copy(
        result = source.result.copy(chapters = emptyList()),
        recordingOverview = overview,
    ) to childRecords
}
