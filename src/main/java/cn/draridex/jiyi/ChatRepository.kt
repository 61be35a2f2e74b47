/*
 * Stores the chat history as a single JSON array string in private shared preferences, which load
 * reads back and save overwrites.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

internal class ChatRepository(context: Context) {
    private val preferences = context.getSharedPreferences(
        AccountSession.scopedName(context, "recorder-chat"),
        Context.MODE_PRIVATE
    )

    /**
     * A missing key parses as an empty array, and any parse or conversion failure returns an empty
     * list rather than a partial one.
     */
    fun load(): List<ChatMessage> = runCatching {
        JSONArray(preferences.getString("messages", "[]"))
            .toObjectList { ChatMessage.fromJson(it) }
    }.getOrDefault(emptyList())

    /**
     * Only the last 30 messages are written, so older ones are lost on every save.
     */
    fun save(messages: List<ChatMessage>) {
        preferences.edit().putString(
            "messages",
            JSONArray().also { array ->
                messages.takeLast(30).forEach { array.put(it.toJson()) }
            }.toString()
        ).apply()
    }
}
