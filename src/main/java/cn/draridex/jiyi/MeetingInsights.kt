/*
 * RecordingResult helpers: withTasks keeps actionItems equal to the tasks' texts, and insightText
 * joins summaries, decisions, keywords, tasks and personalities into newline-separated lines.
 * insightTextOf exposes that under a Java-visible name.
 */
package cn.draridex.jiyi

fun RecordingResult.withTasks(value: List<MeetingTask>) = copy(actionItems = value.map(MeetingTask::text), tasks = value)

fun RecordingResult.insightText(): String =
    (speakerSummaries.map { "${it.speaker}: ${it.summary}" } + decisions + keywords + tasks.map(MeetingTask::text)
        + speakerPersonalities.map { "${it.speaker}: ${it.analysis}" }).joinToString("\n")

@JvmName("insightTextOf") fun insightText(result: RecordingResult): String = result.insightText()
