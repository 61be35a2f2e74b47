package cn.draridex.jiyi

import org.json.JSONObject

data class AutomaticRecordingChapter(
    val startMs: Long,
    val endMs: Long,
    val kind: ChapterKind,
    val importance: RecordingImportance,
    val result: RecordingResult
) {
    init {
        // Chapters cannot nest, and every span must be non-empty and non-negative.
        require(startMs >= 0 && endMs > startMs && result.chapters.isEmpty())
    }

    fun toJson(): JSONObject = JSONObject()
        .put("startMs", startMs)
        .put("endMs", endMs)
        .put("kind", kind.name)
        .put("importance", importance.name)
        .put("result", result.toJson())

    companion object {
        // Throws on missing keys or unknown enum names. The init check also rejects nested
        // chapters or bad ranges read from JSON.
        fun fromJson(json: JSONObject): AutomaticRecordingChapter =
            AutomaticRecordingChapter(
                startMs = json.getLong("startMs"),
                endMs = json.getLong("endMs"),
                kind = ChapterKind.valueOf(json.getString("kind")),
                importance = RecordingImportance.valueOf(json.getString("importance")),
                result = RecordingResult.fromJson(json.getJSONObject("result"), false)
            )
    }
}
