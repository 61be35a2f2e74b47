/*
 * Translates a recording result on the server without sending transcript or segments, then
 * restores those and the original task ids.
 */
package cn.draridex.jiyi

import org.json.JSONObject

private class TranslateJob(
    private val result: RecordingResult,
    private val recorder: RecorderApi,
    private val language: String,
) {
    fun translate(): RecordingResult {
        val source = result.toJson().apply {
            remove("transcript")
            remove("segments")
        }
        val payload = JSONObject()
            .put("result", source)
            .put("language", language)
        val json = recorder.postJson("/api/minutes/translate", payload, 1_800_000).getJSONObject("result")
        val translated = RecordingResult.fromJson(json)
        return translated.copy(
            transcript = result.transcript,
            segments = result.segments,
            tasks = translated.tasks.mapIndexed { index, task ->
                task.copy(id = result.tasks.getOrNull(index)?.id ?: task.id)
            },
        )
    }
}
