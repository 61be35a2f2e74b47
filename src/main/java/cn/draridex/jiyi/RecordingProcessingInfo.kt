/*
 * Which service transcribed a recording: provider, model, language, and whether speakers were told
 * apart over the whole recording or per slice ("slice"). Blank means not reported. JSON keys are
 * the property names; older records keep the same keys under "rawAsr".
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class RecordingProcessingInfo(
    val provider: String = "",
    val model: String = "",
    val language: String = "",
    val speakerScope: String = ""
) {
    fun toJson(): JSONObject = JSONObject()
        .put("provider", provider)
        .put("model", model)
        .put("language", language)
        .put("speakerScope", speakerScope)

    companion object {
        fun fromJson(json: JSONObject?): RecordingProcessingInfo = if (json == null) RecordingProcessingInfo() else RecordingProcessingInfo(
            json.optString("provider"),
            json.optString("model"),
            json.optString("language"),
            json.optString("speakerScope")
        )
    }
}
