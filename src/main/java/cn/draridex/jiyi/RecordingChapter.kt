/*
 * Validates a recording chapter and cuts a recording's timeline into slots. The init block rejects
 * empty spans, citation or task offsets past the chapter length, and speeches outside the span;
 * chapterTimeSlots orders chapters by start and fills each gap with a chapterless slot.
 */
package cn.draridex.jiyi

data class RecordingChapter(
    val id: String,
    val kind: ChapterKind,
    val title: String,
    val startMs: Long,
    val endMs: Long,
    val summary: String,
    val points: List<ChapterCitation>,
    val tasks: List<ChapterTask>,
    val quote: String,
    val speeches: List<TimedSpeech>
) {
    init {
        require(id.isNotBlank() && title.isNotBlank())
        require(startMs >= 0L && endMs > startMs)
        // Offsets count from the chapter start: for a chapter spanning 1000–4000, offset 2999
        // passes and 3000 fails.
        require(points.all { it.offsetMs in 0 until durationMs })
        require(tasks.all { it.offsetMs in 0 until durationMs })
        require(speeches.all { it.startMs >= startMs && it.endMs <= endMs && it.startMs <= it.endMs })
    }
    val durationMs get() = endMs - startMs
}

// Splits the recording into consecutive slots, filling gaps between chapters with chapterless slots.
fun chapterTimeSlots(recording: ChapterRecording): List<ChapterTimeSlot> =
    buildList {
        // For chapters 1000–3000 and 5000–6000 in an 8000 ms recording, the slots are 0–1000,
        // 1000–3000, 3000–5000, 5000–6000 and 6000–8000.
        var cursor = 0L
        recording.chapters.sortedBy { it.startMs }.forEach { chapter ->
            if (cursor < chapter.startMs) add(ChapterTimeSlot(cursor, chapter.startMs))
            add(ChapterTimeSlot(chapter.startMs, chapter.endMs, chapter))
            cursor = chapter.endMs
        }
        if (cursor < recording.durationMs) add(ChapterTimeSlot(cursor, recording.durationMs))
    }
