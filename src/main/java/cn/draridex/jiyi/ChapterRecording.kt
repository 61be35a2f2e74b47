/*
 * Describes a recording and its chapters, and rejects at construction any zero duration, duplicate
 * chapter id or out-of-range span.
 */
package cn.draridex.jiyi

import java.util.TimeZone

data class ChapterRecording(
  val title: String,
  val startedAt: Long,
  val durationMs: Long,
  val chapters: List<RecordingChapter>,
  val timeZoneId: String = TimeZone.getDefault().id,
) {
  init {
    require(durationMs > 0)
    require(chapters.map { it.id }.distinct().size == chapters.size)
    require(chapters.all { it.endMs <= durationMs })
    // Sorting by start and then comparing neighbours forbids overlaps but allows touching
    // chapters; for example, 0–5000 followed by 5000–9000 passes.
    chapters.sortedBy { it.startMs }.zipWithNext().forEach { (a, b) -> require(a.endMs <= b.startMs) }
  }
}
