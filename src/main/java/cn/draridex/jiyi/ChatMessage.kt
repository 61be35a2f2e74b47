/*
 * Holds a single chat message and converts it to and from an `org.json` object. `toJson` leaves
 * optional keys out when they hold default values, and `fromJson` falls back to those defaults
 * when the keys are absent.
 */
package cn.draridex.jiyi

import org.json.JSONArray
import org.json.JSONObject

data class ChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val citations: List<ChatCitation> = emptyList(),
    val attachments: List<ChatAttachment> = emptyList(),
    val requestFailed: Boolean = false,
    val noteIds: List<String>? = null,
    val recordingCards: List<ChatRecordingCard> = emptyList(),
    val analysisRecordId: String? = null,
    val contentBlocked: Boolean = false,
) {
    /**
     * `JSONObject.put` with a null value drops the key. So null `noteIds`, empty `recordingCards`,
     * a null `analysisRecordId` and a false `contentBlocked` are left out of the output.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("role", role)
        .put("content", content)
        .put("citations", JSONArray().also { array -> citations.forEach { array.put(it.toJson()) } })
        .put("attachments", JSONArray().also { array -> attachments.forEach { array.put(it.toJson()) } })
        .put("requestFailed", requestFailed)
        .put("noteIds", noteIds?.let { JSONArray(it) })
        .put("recordingCards", recordingCards.takeIf { it.isNotEmpty() }?.let { cards -> JSONArray(cards.map { it.toJson() }) })
        .put("analysisRecordId", analysisRecordId)
        .put("contentBlocked", contentBlocked.takeIf { it })

    companion object {
        // A missing `contentBlocked` reads back as false, and a missing or blank
        // `analysisRecordId` reads back as null. Missing `noteIds` stays null, which is different
        // from an empty list.
        fun fromJson(json: JSONObject) = ChatMessage(
            json.optString("id"),
            json.optString("role"),
            json.optString("content"),
            json.optJSONArray("citations").toObjectList(ChatCitation::fromJson),
            json.optJSONArray("attachments").toObjectList(ChatAttachment::fromJson),
            json.optBoolean("requestFailed"),
            json.optJSONArray("noteIds")?.toStringList(),
            json.optJSONArray("recordingCards").toObjectList(ChatRecordingCard::fromJson),
            json.optString("analysisRecordId").takeIf(String::isNotBlank),
            json.optBoolean("contentBlocked"),
        )
    }
}
