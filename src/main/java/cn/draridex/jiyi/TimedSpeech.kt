/*
 * Holds one timed, speaker-attributed text span in milliseconds and turns it into a JSON object.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class TimedSpeech(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val speaker: String
) {
    fun toJson() = JSONObject()
        .put("startMs", startMs)
        .put("endMs", endMs)
        .put("text", text)
        .put("speaker", speaker)
}
