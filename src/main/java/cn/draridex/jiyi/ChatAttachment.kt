package cn.draridex.jiyi

import java.io.File

import org.json.JSONObject

data class ChatAttachment(
    val id: String,
    val name: String,
    val type: String,
    val path: String,
    val textPath: String,
    val size: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("path", path)
        .put("textPath", textPath)
        .put("size", size)

    fun requestJson(): JSONObject {
        // Throws if the text file is missing or unreadable.
        val text = File(textPath).readText()
        val textReference = runCatching { JSONObject(text) }.getOrNull()
        // Only a JSON object with both images and text keys is reused; anything else is sent
        // wrapped as plain text.
        val reference = textReference?.takeIf {
            it.has("images") && it.has("text")
        } ?: JSONObject().put("text", text)
        // put changes the parsed object itself, so any id, name or type it held is overwritten.
        return reference.put("id", id).put("name", name).put("type", type)
    }

    fun delete() {
        File(path).delete()
        File(textPath).delete()
    }

    val readable: Boolean
        get() = File(path).isFile && File(textPath).isFile

    companion object {
        /**
         * type and size may be absent (empty string and 0); missing other keys make getString
         * throw.
         */
        fun fromJson(json: JSONObject): ChatAttachment = ChatAttachment(
            id = json.getString("id"),
            name = json.getString("name"),
            type = json.optString("type"),
            path = json.getString("path"),
            textPath = json.getString("textPath"),
            size = json.optLong("size"),
        )
    }
}
