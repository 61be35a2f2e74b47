/*
 * Pairs a speaker with analysis text and writes both into a JSONObject.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class SpeakerPersonality(
    val speaker: String,
    val analysis: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("speaker", speaker)
        .put("analysis", analysis)
}
