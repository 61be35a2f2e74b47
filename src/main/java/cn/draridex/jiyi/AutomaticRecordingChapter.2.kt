package cn.draridex.jiyi

import java.util.TimeZone

internal fun automaticOverviewRecords(
    source: HistoryRecord
): Pair<HistoryRecord, List<HistoryRecord>> {
    val chapters = source.result.chapters
    // Chapters must be non-empty, ordered without overlap (touching ends allowed), within the
    // recording, and have transcript text.
    require(chapters.isNotEmpty())
    require(chapters.zipWithNext().all { (left, right) -> left.endMs <= right.startMs })
    require(chapters.all { chapter ->
        chapter.endMs <= source.durationMs && chapter.result.transcript.isNotBlank()
    })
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
            imported = false,
            marks = source.marks
                .filter { it in chapter.startMs..chapter.endMs }
                .map { it - chapter.startMs },
            summary = null,
            speakerNames = emptyMap(),
            customSubtitle = null,
            customName = null,
            recordingOverview = null,
        )
    }
    val customSubtitle = source.customSubtitle?.takeIf(String::isNotBlank)
        ?: source.name.substringBeforeLast('.')
    val overview = RecordingOverview(
        subtitle = customSubtitle,
        timeZoneId = TimeZone.getDefault().id,
        chapters = chapters.mapIndexed { index, chapter ->
            RecordingOverviewEntry(
                childRecordId = childRecords[index].id,
                startMs = chapter.startMs,
                endMs = chapter.endMs,
                kind = chapter.kind,
                importance = chapter.importance,
            )
        },
    )
    // Chapters move out of the parent result; the overview links to the children by id.
    return source.copy(
        result = source.result.copy(chapters = emptyList()),
        recordingOverview = overview,
    ) to childRecords
}
