/*
 * Stores each caption segment message as one JSON line in a file next to the audio recording and
 * rebuilds the segment list from that file. Segments are revised over time, so read keeps one
 * entry per id, drops segments with blank text and orders the rest by start time.
 */
package cn.draridex.jiyi

import java.io.File
import org.json.JSONObject

class LiveCaptionJournal(audio: File) {
    /**
     * For example, "rec.m4a" gives "rec.m4a.captions.jsonl".
     */
    private val file = File(audio.path + ".captions.jsonl")

    @Synchronized
    fun append(value: JSONObject) {
        // Appends are synchronized so lines from concurrent calls cannot interleave.
        file.appendText(value.toString() + "\n")
    }

    companion object {
        fun read(audioPath: String): List<LiveSegment> {
            if (audioPath.isBlank()) return emptyList()
            val file = File("$audioPath.captions.jsonl")
            if (!file.isFile) return emptyList()

            // The map is keyed by segment id, so later lines replace earlier ones for the same id
            // unless the rule below keeps the older one.
            val result = linkedMapOf<String, LiveSegment>()

            file.useLines { lines ->
                for (line in lines) {
                    // Lines that fail to parse, such as a truncated final line, are skipped.
                    val segment = runCatching { LiveSegment.parse(JSONObject(line)) }.getOrNull() ?: continue
                    val current = result[segment.id]
                    // Keep the newest revision; on equal revisions, don't replace a finished translation
                    if (current != null && (
                            segment.revision < current.revision ||
                                segment.revision == current.revision &&
                                current.translationStatus == "done" &&
                                segment.translationStatus != "done"
                            )) {
                        continue
                    }
                    result[segment.id] = segment
                }
            }

            return result.values
                .filter { it.text.isNotBlank() }
                .sortedBy { it.startMs }
        }
    }
}
