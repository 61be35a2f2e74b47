/*
 * Immutable pair of a speaker and their summary, serializable into a JSON object.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class SpeakerSummary(
    val speaker: String,
    val summary: String,
) {
    fun toJson(): JSONObject =
        JSONObject()
            .put("speaker", speaker)
            .put("summary", summary)
}
