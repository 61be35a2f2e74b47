/*
 * Asks the server for a subtitle for a history record, built from its result text.
 */
package cn.draridex.jiyi

import org.json.JSONObject

private class SubtitleJob(
    private val record: HistoryRecord,
    private val recorder: RecorderApi,
    private val language: String,
) {
    fun generate(): String {
        val result = record.result
        // Each part is capped separately, 72,000 characters in all plus separators, and blank
        // parts are dropped before joining.
        val content = listOf(
            result.summary.take(32_000),
            result.keyPoints.joinToString("\n").take(12_000),
            insightText(result).take(16_000),
            result.transcript.take(12_000),
        )
            .filter { it.isNotBlank() }
            .joinToString("\n\n")
        val body = JSONObject()
            .put("content", content)
            .put("language", record.minutesLanguage.ifBlank { language })
        val subtitle = normalizeRecordingSubtitle(
            recorder.postJson("/api/recording-subtitle", body, 120_000).optString("subtitle")
        )
        // A blank subtitle throws IllegalStateException rather than returning empty text.
        check(subtitle.isNotBlank())
        return subtitle
    }
}
