/*
 * Groups a recording result with its category, speaker renames and optional remembered strings.
 */
package cn.draridex.jiyi

data class MeetingReviewSnapshot(
    val result: RecordingResult,
    val category: RecordingCategory,
    val renames: List<SpeakerRename>,
    val remembered: List<String> = emptyList()
)
