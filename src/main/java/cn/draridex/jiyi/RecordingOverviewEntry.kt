/*
 * A single recording segment with its kind and importance, validated on construction and stored in
 * JSON by enum name.
 */
package cn.draridex.jiyi

import org.json.JSONObject

data class RecordingOverviewEntry(
    val recordId: String,
    val startMs: Long,
    val endMs: Long,
    val kind: ChapterKind,
    val importance: RecordingImportance = RecordingImportance.UNRATED
) {
    /**
     * A zero-length segment passes (endMs == startMs), but a negative start or an end before the
     * start throws.
     */
    init { require(recordId.isNotBlank() && startMs >= 0 && endMs >= startMs) }
    internal fun toJson() = JSONObject().put("recordId", recordId).put("startMs", startMs).put("endMs", endMs)
        .put("kind", kind.name).put("importance", importance.name)

    companion object {
        // An unknown or absent kind or importance falls back to OTHER or UNRATED instead of
        // failing.
        internal fun fromJson(json: JSONObject) = RecordingOverviewEntry(
            json.getString("recordId"), json.getLong("startMs"), json.getLong("endMs"),
            ChapterKind.entries.firstOrNull { it.name == json.optString("kind") } ?: ChapterKind.OTHER,
            RecordingImportance.entries.firstOrNull { it.name == json.optString("importance") } ?: RecordingImportance.UNRATED
        )
    }
}
