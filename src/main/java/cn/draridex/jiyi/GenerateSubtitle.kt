/*
 * Asks the server for a short subtitle for a history record, built from the record's summary, key
 * points, insight text and transcript.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun RecorderApi.generateSubtitle(
    record: HistoryRecord,
    language: String
): String = withContext(Dispatchers.IO) {
    val result = record.result
    // Each part is capped before blank parts are dropped, so at most 72,000 characters are sent,
    // plus separators.
    val content = listOf(
        result.summary.take(32_000),
        result.keyPoints.joinToString("\n").take(12_000),
        result.insightText().take(16_000),
        result.transcript.take(12_000)
    ).filter { it.isNotBlank() }.joinToString("\n\n")
    val subtitle = postJson(
        "/api/recording-subtitle",
        JSONObject()
            .put("content", content)
            .put("language", record.minutesLanguage.ifBlank { language }),
        120_000
    ).optString("subtitle")
    // A blank subtitle after normalizing fails check and throws IllegalStateException.
    normalizeRecordingSubtitle(subtitle).also { check(it.isNotBlank()) }
}
