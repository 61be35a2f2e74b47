/*
 * Sends trimmed, non-empty texts for review, each tagged with the operation as its field.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun RecorderApi.reviewStoredContent(texts: List<String>, operation: String): Unit = withContext(Dispatchers.IO) {
    val items = JSONArray()
    texts.mapNotNull { it.trim().takeIf(String::isNotEmpty) }.forEach { text ->
        items.put(JSONObject().put("field", operation).put("text", text))
    }
    // No request is made when every text is blank.
    if (items.length() == 0) return@withContext
    postJson(
        "/api/content/review",
        JSONObject()
            .put("items", items)
            .put("language", AppLanguage.current(context).ifBlank { "zh-CN" }),
        25_000
    )
}
