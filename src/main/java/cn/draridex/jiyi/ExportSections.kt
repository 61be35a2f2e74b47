/*
 * Holds which export sections to include, all three on by default, and writes each flag to JSON
 * under its own name.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class ExportSections(
    val includePersonality: Boolean = true,
    val includeTranscript: Boolean = true,
    val includeMindmap: Boolean = true
) {
    fun toJson(): JSONObject = JSONObject()
        .put("includePersonality", includePersonality)
        .put("includeTranscript", includeTranscript)
        .put("includeMindmap", includeMindmap)
}
