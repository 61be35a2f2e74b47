/*
 * Holds a chat citation's fields and converts it to and from a flat JSON object whose keys match
 * the property names, so toJson output read back by fromJson gives an equal value.
 */
package cn.draridex.jiyi

import org.json.JSONObject

/**
 * The defaults (empty strings, zero positions) match what fromJson produces for absent keys.
 */
data class ChatCitation(
    val id: String,
    val recordId: String,
    val title: String,
    val excerpt: String,
    val url: String = "",
    val createdAt: String = "",
    val start: Int = 0,
    val startMs: Long = 0L,
    val attachmentId: String = "",
    val field: String = ""
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("recordId", recordId)
        .put("title", title)
        .put("excerpt", excerpt)
        .put("url", url)
        .put("createdAt", createdAt)
        .put("start", start)
        .put("startMs", startMs)
        .put("attachmentId", attachmentId)
        .put("field", field)

    companion object {
        // Absent keys become "" for strings and 0 for start and startMs through the opt getters.
        fun fromJson(json: JSONObject) = ChatCitation(
            id = json.optString("id"),
            recordId = json.optString("recordId"),
            title = json.optString("title"),
            excerpt = json.optString("excerpt"),
            url = json.optString("url"),
            createdAt = json.optString("createdAt"),
            start = json.optInt("start"),
            startMs = json.optLong("startMs"),
            attachmentId = json.optString("attachmentId"),
            field = json.optString("field")
        )
    }
}
