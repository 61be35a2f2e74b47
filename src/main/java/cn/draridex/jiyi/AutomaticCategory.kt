/*
 * Chooses a category for a recording: phone-call phrases in the transcript win outright; otherwise
 * keyword hits in the summary, file name and body are weighted and scored per category.
 */
package cn.draridex.jiyi

fun automaticCategory(name: String, result: RecordingResult): RecordingCategory {
    val voiceText = listOf(
        "喂", "拜拜", "拜 拜", "拜，拜", "拜,拜",
        "挂电话", "先挂了", "挂了啊", "听得到吗", "听得见吗"
    )
    if (voiceText.any { it in result.transcript }) return RecordingCategory.PHONE
    // Text is lowercased so Latin and Cyrillic keywords match regardless of case.
    val topic = (result.summary + " " + result.mindMap.topic).lowercase()
    val body = (result.transcript + " " + result.keyPoints.joinToString(" ")).lowercase()
    val filename = name.lowercase()
    val groups = mapOf(
        RecordingCategory.CLASSROOM to listOf("课堂", "课程", "授课", "讲课", "同学们", "知识点", "课后作业", "本节课", "教学", "lecture", "lesson", "classroom", "лекци", "урок"),
        RecordingCategory.INTERVIEW to listOf("采访", "访谈", "受访", "专访", "记者", "主持人提问", "interview", "интервью"),
        RecordingCategory.MEETING to listOf("会议", "开会", "例会", "周会", "参会", "议程", "工作汇报", "项目进度", "任务分工", "决议", "meeting", "agenda", "совещан", "собрани")
    )
    // Hits in summary/topic weigh most, then the file name, then transcript and key points.
    val scores = groups.mapValues { (_, words) ->
        words.sumOf {
            (if (it in topic) 4 else 0) +
                (if (it in filename) 2 else 0) +
                (if (it in body) 1 else 0)
        }
    }.toList().sortedByDescending { it.second }
    // The winner needs at least 2 points and a strict lead. For example, 5 against 5 gives OTHER,
    // and a single body-only hit (1) is too weak.
    return if (scores[0].second >= 2 && scores[0].second > scores[1].second) scores[0].first else RecordingCategory.OTHER
}
