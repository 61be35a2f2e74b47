/*
 * Holds a millisecond time range, optionally tied to a recording chapter.
 */
package cn.draridex.jiyi

data class ChapterTimeSlot(
    val startMs: Long,
    val endMs: Long,
    val chapter: RecordingChapter? = null,
)
