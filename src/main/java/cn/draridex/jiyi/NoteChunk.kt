/*
 * Carries a piece of text tagged with its record, title, field and positional values, and writes
 * all nine properties into a flat JSONObject.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class NoteChunk(
    val id: String,
    val recordId: String,
    val title: String,
    val createdAt: Long,
    val field: String,
    val start: Int,
    val end: Int,
    val startMs: Long,
    val text: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("recordId", recordId)
        .put("title", title)
        .put("createdAt", createdAt.toString())
        .put("field", field)
        .put("start", start)
        .put("end", end)
        .put("startMs", startMs)
        .put("text", text)
}
