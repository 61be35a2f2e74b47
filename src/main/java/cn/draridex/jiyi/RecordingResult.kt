/*
 * Holds the outputs of processing one recording and converts them to and from an org.json object:
 * transcript, summary, key points, segments, speaker analyses, tasks, chapters and processing
 * metadata. toJson writes every field under a fixed key, and fromJson reads the same keys back, so
 * the two key sets must stay paired. Reading also accepts older layouts: segments and processing
 * info may come from a "rawAsr" object, a missing duration falls back to -1, and tasks without an
 * id get one built from their content. Subtitles go through cleanRecordingSubtitle both on write
 * and on read.
 */
package cn.draridex.jiyi

import org.json.JSONArray
import org.json.JSONObject

/**
 * sourceDurationMs is -1 when the duration is unknown, which is the same value fromJson uses when
 * the key is absent.
 */
data class RecordingResult(
    val transcript: String,
    val summary: String,
    val keyPoints: List<String>,
    val actionItems: List<String>,
    val mindMap: MindMapNode,
    val segments: List<TimedSpeech> = emptyList(),
    val speakerSummaries: List<SpeakerSummary> = emptyList(),
    val decisions: List<String> = emptyList(),
    val keywords: List<String> = emptyList(),
    val tasks: List<MeetingTask> = emptyList(),
    val subtitle: String = "",
    val speakerPersonalities: List<SpeakerPersonality> = emptyList(),
    val sourceDurationMs: Long = -1,
    val chapters: List<AutomaticRecordingChapter> = emptyList(),
    val processingInfo: RecordingProcessingInfo = RecordingProcessingInfo()
) {
    /**
     * Builds one object with chained puts, and turns each list of objects into a JSONArray of its
     * elements' own toJson output in list order. The mind map is stored under the lowercase key
     * "mindmap", which is the key fromJson reads.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("transcript", transcript)
            .put("summary", summary)
            .put("subtitle", cleanRecordingSubtitle(subtitle))
            .put("keyPoints", keyPoints.toJsonArray())
            .put("actionItems", actionItems.toJsonArray())
            .put("mindmap", mindMap.toJson())
            .put(
                "segments",
                JSONArray().also { array -> segments.forEach { array.put(it.toJson()) } }
            )
            .put(
                "speakerSummaries",
                JSONArray().also { array -> speakerSummaries.forEach { array.put(it.toJson()) } }
            )
            .put(
                "speakerPersonalities",
                JSONArray().also { array ->
                    speakerPersonalities.forEach { array.put(it.toJson()) }
                }
            )
            .put("decisions", decisions.toJsonArray())
            .put("keywords", keywords.toJsonArray())
            .put(
                "tasks",
                JSONArray().also { array -> tasks.forEach { array.put(it.toJson()) } }
            )
            .put("sourceDurationMs", sourceDurationMs)
            .put(
                "chapters",
                JSONArray().also { array -> chapters.forEach { array.put(it.toJson()) } }
            )
            .put("processingInfo", processingInfo.toJson())
    }

    companion object {
        /**
         * Reads a full record, chapters included.
         */
        fun fromJson(json: JSONObject): RecordingResult {
            return fromJson(json, true)
        }

        /**
         * Missing string fields come back as empty strings from optString, so partial or older
         * JSON still produces a complete result rather than failing.
         */
        fun fromJson(
            json: JSONObject,
            includeChapters: Boolean
        ): RecordingResult {
            val transcript = json.optString("transcript")
            val sourceDurationMs = json
                .optLong("sourceDurationMs", -1)
            // When includeChapters is false, the "chapters" array is not read at all and the
            // result carries an empty chapter list.
            val chapters = if (includeChapters) {
                json.optJSONArray("chapters").toObjectList {
                    AutomaticRecordingChapter.fromJson(it)
                }
            } else {
                emptyList()
            }
            // Older records keep the processing info under "rawAsr"
            val processingInfo = RecordingProcessingInfo.fromJson(
                json.optJSONObject("processingInfo")
                    ?: json.optJSONObject("rawAsr")
            )
            return RecordingResult(
                transcript = transcript,
                summary = json.optString("summary"),
                subtitle = cleanRecordingSubtitle(json.optString("subtitle")),
                keyPoints = json.optJSONArray("keyPoints").toStringList(),
                actionItems = json.optJSONArray("actionItems").toStringList(),
                mindMap = MindMapNode.fromJson(json.optJSONObject("mindmap")),
                segments = (
                    json.optJSONArray("segments")
                        ?: json.optJSONObject("rawAsr")
                            ?.optJSONArray("segments")
                ).toObjectList {
                    // Segments are read from the top-level "segments" array, or from the
                    // "segments" array inside "rawAsr" if the top-level one is absent. A missing
                    // startMs or endMs reads as -1. The filter after this block keeps a segment
                    // only if startMs >= 0 and endMs >= startMs. So a segment with start 500 and
                    // end 400 is dropped, as is one without startMs, while a segment with start 0
                    // and end 0 is kept.
                    TimedSpeech(
                        it.optLong("startMs", -1),
                        it.optLong("endMs", -1),
                        it.optString("text"),
                        it.optString("speaker")
                    )
                }.filter { it.startMs >= 0 && it.endMs >= it.startMs },
                speakerSummaries = json.optJSONArray("speakerSummaries").toObjectList {
                    SpeakerSummary(
                        it.optString("speaker"),
                        it.optString("summary")
                    )
                },
                speakerPersonalities = json.optJSONArray("speakerPersonalities")
                    .toObjectList {
                        SpeakerPersonality(
                            it.optString("speaker"),
                            it.optString("analysis")
                        )
                    },
                decisions = json.optJSONArray("decisions").toStringList(),
                keywords = json.optJSONArray("keywords").toStringList(),
                tasks = json.optJSONArray("tasks").toObjectList {
                    // A stored non-blank id is kept. A blank or missing id is replaced by
                    // taskContentIdentity computed from the task text, owner and deadline.
                    MeetingTask(
                        it.optString("task"),
                        it.optString("owner"),
                        it.optString("deadline"),
                        it.optString("id").ifBlank {
                            taskContentIdentity(
                                it.optString("task"),
                                it.optString("owner"),
                                it.optString("deadline")
                            )
                        }
                    )
                },
                sourceDurationMs = sourceDurationMs,
                chapters = chapters,
                processingInfo = processingInfo
            )
        }
    }
}
