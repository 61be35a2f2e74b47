/*
 * Pairs a result with an optional original result and converts both to and from JSONObject.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class MinutesVersion(
    val result: RecordingResult,
    val originalResult: RecordingResult? = null
) {
    fun toJson(): JSONObject = JSONObject()
        .put("result", result.toJson())
        .put("originalResult", originalResult?.toJson())

    companion object {
        // A missing result throws, while an absent or non-object originalResult becomes null.
        fun fromJson(json: JSONObject): MinutesVersion = MinutesVersion(
            result = RecordingResult.fromJson(json.getJSONObject("result")),
            originalResult = json.optJSONObject("originalResult")?.let(RecordingResult::fromJson)
        )
    }
}
