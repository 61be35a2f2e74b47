/*
 * Holds one timed transcript segment with its revision, final flag and optional translation, and
 * turns it into a JSONObject and back using the property names as keys.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class LiveSegment(
    val id: String,
    val revision: Int,
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val final: Boolean,
    val translation: String = "",
    val translationStatus: String = "none",
) {
    fun json() = JSONObject()
        .put("id", id)
        .put("revision", revision)
        .put("startMs", startMs)
        .put("endMs", endMs)
        .put("text", text)
        .put("final", final)
        .put("translation", translation)
        .put("translationStatus", translationStatus)

    companion object {
        // id, revision and text are required, and getString or getInt throws JSONException if they
        // are absent. A missing time becomes 0, final becomes false, translation becomes empty and
        // translationStatus becomes "none".
        fun parse(value: JSONObject) = LiveSegment(
            id = value.getString("id"),
            revision = value.getInt("revision"),
            startMs = value.optLong("startMs"),
            endMs = value.optLong("endMs"),
            text = value.getString("text"),
            final = value.optBoolean("final"),
            translation = value.optString("translation"),
            translationStatus = value.optString("translationStatus", "none"),
        )
    }
}
