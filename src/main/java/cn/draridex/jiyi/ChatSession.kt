/*
 * Holds one chat session (a conversation) and converts it to and from an `org.json` object. The
 * keys match the property names, and `fromJson` falls back to the defaults for absent keys.
 */
package cn.draridex.jiyi

import org.json.JSONArray
import org.json.JSONObject

data class ChatSession(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val messages: List<ChatMessage>,
    val archived: Boolean = false,
    val customTitle: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("updatedAt", updatedAt)
        .put("messages", JSONArray().also { array -> messages.forEach { array.put(it.toJson()) } })
        .put("archived", archived)
        .put("customTitle", customTitle)

    companion object {
        fun fromJson(json: JSONObject) = ChatSession(
            json.optString("id"),
            json.optString("title"),
            json.optLong("updatedAt"),
            json.optJSONArray("messages").toObjectList(ChatMessage::fromJson),
            json.optBoolean("archived"),
            json.optBoolean("customTitle"),
        )
    }
}
