/*
 * Holds a recording reference for a chat message and converts it to and from a JSONObject using
 * the same four keys.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class ChatRecordingCard(
    val recordId: String,
    val title: String,
    val createdAt: Long,
    val highlight: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("recordId", recordId)
        .put("title", title)
        .put("createdAt", createdAt)
        .put("highlight", highlight)

    companion object {
        // The opt getters fall back to defaults for missing keys instead of throwing.
        fun fromJson(json: JSONObject): ChatRecordingCard = ChatRecordingCard(
            json.optString("recordId"),
            json.optString("title"),
            json.optLong("createdAt"),
            json.optString("highlight")
        )
    }
}
