/*
 * Translates a recording's minutes on the server, leaving the transcript and segments
 * untranslated.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun RecorderApi.translateMinutes(
    result: RecordingResult,
    language: String
): RecordingResult = withContext(Dispatchers.IO) {
    // Transcript and segments are left out of the request body and restored from the input
    // afterwards.
    val resultWithoutTranscript = result.toJson().apply {
        remove("transcript")
        remove("segments")
    }
    val body = JSONObject()
        .put("result", resultWithoutTranscript)
        .put("language", language)
    // The timeout is 1,800,000 ms, which is 30 minutes.
    val response = postJson("/api/minutes/translate", body, 1_800_000)
    // getJSONObject throws JSONException if the response has no result object.
    val translated = RecordingResult.fromJson(response.getJSONObject("result"))
    // Keeps the original transcript and segments, and the original task ids by position.
    translated.copy(
        transcript = result.transcript,
        segments = result.segments,
        tasks = translated.tasks.mapIndexed { index, task ->
            task.copy(id = result.tasks.getOrNull(index)?.id ?: task.id)
        }
    )
}
