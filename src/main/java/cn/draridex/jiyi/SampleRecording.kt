/*
 * Adds a bundled example recording to history once. The asset audio is copied into app storage and
 * the asset transcript is read. Both are saved with localized summary, points, tasks and mind map
 * as a meeting record marked as an example.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File

object SampleRecording {
    fun add(context: Context, repository: HistoryRepository) {
        // A non-deleted example blocks the call, so repeated calls add no duplicates, while a
        // deleted example allows adding it again.
        if (repository.allRecords().any { it.isExample && it.deletedAt == 0L }) return
        val audioDir = File(context.filesDir, "examples").apply { mkdirs() }
        val audio = File(audioDir, "example-meeting.mp3")
        // Each call overwrites the same copied file.
        context.assets.open("example-meeting.mp3")
            .use { input -> audio.outputStream().use { output -> input.copyTo(output) } }
        val transcript = context.assets.open("example-meeting.txt")
            .bufferedReader()
            .use { it.readText() }
        val title = context.getString(R.string.example_label)
        val result = RecordingResult(
            transcript = transcript,
            summary = context.getString(R.string.example_summary),
            keyPoints = listOf(context.getString(R.string.example_point)),
            actionItems = listOf(
                context.getString(R.string.example_task),
                context.getString(R.string.example_task_two)
            ),
            tasks = listOf(
                MeetingTask(context.getString(R.string.example_task), "Alex"),
                MeetingTask(context.getString(R.string.example_task_two), "Jamie")
            ),
            mindMap = MindMapNode(
                title,
                listOf(MindMapNode(context.getString(R.string.example_point)))
            )
        )
        // The timestamp keeps ids distinct when the example is added again after deletion, and the
        // duration is read from the copied audio.
        repository.add(
            jobId = "example-${System.currentTimeMillis()}",
            name = "$title.mp3",
            result = result,
            durationMs = audioDuration(audio),
            audioPath = audio.absolutePath,
            category = RecordingCategory.MEETING,
            isExample = true
        )
    }
}
