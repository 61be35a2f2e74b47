/*
 * Builds the subtitle shown for a recording. A non-blank custom subtitle on the history record
 * wins, then the result's own subtitle, then the mind-map topic unless it is a generic default
 * title.
 */
package cn.draridex.jiyi

internal fun cleanRecordingSubtitle(value: String): String =
    value.replace(Regex("\\s+"), " ").trim()

internal fun normalizeRecordingSubtitle(value: String): String {
    val clean = cleanRecordingSubtitle(value)
    // Truncates by code points rather than chars, so a 25-code-point topic keeps its first 20
    // without splitting a surrogate pair.
    return clean.take(clean.offsetByCodePoints(0, minOf(20, clean.codePointCount(0, clean.length))))
}

internal fun RecordingResult.topicSubtitle(): String {
    val supplied = cleanRecordingSubtitle(subtitle)
    if (supplied.isNotBlank()) return supplied
    val topic = normalizeRecordingSubtitle(mindMap.topic)
    val defaults = setOf(
        "录音纪要",
        "会议纪要",
        "录音",
        "Meeting notes",
        "Recording",
    )
    // A topic matching a stock title yields an empty subtitle instead.
    return if (topic in defaults) "" else topic
}

internal fun HistoryRecord.topicSubtitle(): String =
    customSubtitle?.let(::cleanRecordingSubtitle)?.takeIf(String::isNotBlank)
        ?: result.topicSubtitle()
