/*
 * Serializes one recording history entry to and from an org.json object so it can be stored and
 * read back. toJson writes every field under a key named after its property, and fromJson in the
 * companion reads the same keys back, filling defaults where a key is missing. Nested values such
 * as result, recipe, overview and minutes versions go through their own toJson/fromJson pairs, so
 * both methods must change together when a field is added or renamed.
 */
package cn.draridex.jiyi

import org.json.JSONArray
import org.json.JSONObject

// HistoryRecord：一条录音历史记录（含结果、时间标记、音频）。
data class HistoryRecord(
    val id: String,
    val jobId: String,
    val name: String,
    val createdAt: Long,
    val result: RecordingResult,
    val marks: List<Long> = emptyList(),
    val startedAt: Long = 0L,
    val durationMs: Long = -1L,
    val audioPath: String = "",
    // 原始转录。null = 无此字段。
    val originalResult: RecordingResult? = null,
    val category: RecordingCategory = RecordingCategory.OTHER,
    // 笔记语言，以及按语言存的笔记版本。
    val minutesLanguage: String = "",
    val minutesVersions: Map<String, MinutesVersion> = emptyMap(),
    // 自定义副标题文案（null 表示未自定义）。
    val customSubtitle: String? = null,
    // 原始副标题文案快照。null = 无快照。
    val originalCustomSubtitle: String? = null,
    // 配方：做法单快照。
    val recipe: RecordingRecipe = RecordingRecipe(),
    // 回收站：非 0 表示移入回收站的时刻；0 = 正常列表。
    val deletedAt: Long = 0L,
    // 已做完的后台任务键集合。
    val completedTasks: Set<String> = emptySet(),
    // 预置录音：true = 示例录音。
    val isExample: Boolean = false,
    // 思维导图层数（1~4）。
    val mindMapDepth: Int = 3,
    // 卡导入去重键：文件身份。空串 = 非卡导入。
    val cardSourceKey: String = "",
    // 同上：设备身份。
    val cardDeviceKey: String = "",
    // 录音总览。null = 无总览。
    val recordingOverview: RecordingOverview? = null,
    // 音频起点偏移(ms)，不小于 0。
    val audioStartMs: Long = 0L,
    // 音频媒体总时长(ms)。-1 = 未知。
    val audioDurationMs: Long = -1L,
    // 是否长录音。null = 未分类。
    val longRecording: Boolean? = null,
    // 打包导入的媒体身份摘要，用于再导入判重。空串 = 非打包记录。
    val mediaImportKey: String = ""
) {
    /**
     * Nullable fields like customSubtitle, recordingOverview and originalResult are put with a
     * null value, and org.json's put removes the key in that case; a null is therefore stored as
     * an absent key, which fromJson's isNull check reads back as null. mindMapDepth is clamped on
     * write as well as on read, so a depth of 6 is stored as 4.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("recipe", recipe.toJson())
        .put("deletedAt", deletedAt)
        .put("completedTasks", JSONArray(completedTasks.toList()))
        .put("isExample", isExample)
        .put("mindMapDepth", mindMapDepth.coerceIn(1, 4))
        .put("id", id)
        .put("jobId", jobId)
        .put("name", name)
        .put("customSubtitle", customSubtitle)
        .put("originalCustomSubtitle", originalCustomSubtitle)
        .put("createdAt", createdAt)
        .put("result", result.toJson())
        .put("marks", JSONArray(marks))
        .put("startedAt", startedAt)
        .put("durationMs", durationMs)
        .put("audioPath", audioPath)
        .put("mediaImportKey", mediaImportKey)
        .put("cardSourceKey", cardSourceKey)
        .put("cardDeviceKey", cardDeviceKey)
        .put("recordingOverview", recordingOverview?.toJson())
        .put("audioStartMs", audioStartMs)
        .put("audioDurationMs", audioDurationMs)
        .put("longRecording", longRecording)
        .put("category", category.name)
        .put("originalResult", originalResult?.toJson())
        .put("minutesLanguage", minutesLanguage)
        .put("minutesVersions", JSONObject().apply {
            // Each language code becomes a key of a nested object holding that version's JSON;
            // fromJson walks the same keys to rebuild the map, and an empty map writes an empty
            // object.
            minutesVersions.forEach { (lang, v) -> put(lang, v.toJson()) }
        })

    companion object {
        // Missing keys fall back to defaults: strings to empty, most longs to 0, durationMs and
        // audioDurationMs to -1, and mindMapDepth to 3. audioStartMs is raised to at least 0, so
        // -500 loads as 0, and mindMapDepth is clamped to 1..4, so 0 loads as 1. The result key is
        // read with getJSONObject, so an object without it throws JSONException. longRecording and
        // the subtitles treat an absent key or a JSON null as null. getBoolean throws if
        // longRecording holds a value that cannot be read as a boolean.
        fun fromJson(json: JSONObject): HistoryRecord = HistoryRecord(
            id = json.optString("id"),
            jobId = json.optString("jobId"),
            name = json.optString("name"),
            customSubtitle = if (json.isNull("customSubtitle")) null
                else json.optString("customSubtitle"),
            originalCustomSubtitle = if (json.isNull("originalCustomSubtitle")) null
                else json.optString("originalCustomSubtitle"),
            createdAt = json.optLong("createdAt"),
            result = RecordingResult.fromJson(json.getJSONObject("result")),
            marks = json.optJSONArray("marks").toLongList(),
            startedAt = json.optLong("startedAt"),
            durationMs = json.optLong("durationMs", -1L),
            audioPath = json.optString("audioPath"),
            cardSourceKey = json.optString("cardSourceKey"),
            cardDeviceKey = json.optString("cardDeviceKey"),
            recordingOverview = json.optJSONObject("recordingOverview")?.let { RecordingOverview.fromJson(it) },
            audioStartMs = json.optLong("audioStartMs").coerceAtLeast(0L),
            audioDurationMs = json.optLong("audioDurationMs", -1L),
            longRecording = if (json.isNull("longRecording")) null else json.getBoolean("longRecording"),
            mediaImportKey = json.optString("mediaImportKey"),
            originalResult = json.optJSONObject("originalResult")?.let(RecordingResult::fromJson),
            category = RecordingCategory.parse(json.optString("category")),
            minutesLanguage = json.optString("minutesLanguage"),
            minutesVersions = json.optJSONObject("minutesVersions")?.let { o ->
                buildMap { o.keys().asSequence().forEach { lang ->
                    put(lang, MinutesVersion.fromJson(o.getJSONObject(lang)))
                } }
            } ?: emptyMap(),
            recipe = RecordingRecipe.fromJson(json.optJSONObject("recipe")),
            deletedAt = json.optLong("deletedAt"),
            completedTasks = json.optJSONArray("completedTasks").toStringList().toSet(),
            isExample = json.optBoolean("isExample"),
            mindMapDepth = json.optInt("mindMapDepth", 3).coerceIn(1, 4)
        )
    }
}
