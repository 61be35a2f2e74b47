/*
 * Cuts each speaker's diarized segments into audio windows that no other speaker overlaps, then
 * shifts them by the record's stored audio start (0 when absent). The record overloads read that
 * offset and the segments, then defer to the list version.
 */
@file:JvmName("VoiceprintAudioKt")

package cn.draridex.jiyi

fun voiceprintAudioOffset(record: HistoryRecord) = record.toJson().optLong("audioStartMs", 0L)

fun voiceprintWindows(record: HistoryRecord) = voiceprintWindows(record.result.segments, voiceprintAudioOffset(record))

fun voiceprintWindows(speech: List<TimedSpeech>, audioStartMs: Long): List<VoiceprintWindow> {
    val segments = speech.filter { it.startMs >= 0 && it.endMs > it.startMs && it.speaker.isNotBlank() }
    return segments.groupBy { it.speaker }.entries.take(32).flatMap { (speaker, owned) ->
        var remaining = 30_000L
        var last = -1L
        // Splits each segment into the parts that no other speaker's segment covers.
        owned.sortedBy { it.startMs }.flatMap { item ->
            segments.filter { other -> other.speaker != speaker && other.startMs < item.endMs && other.endMs > item.startMs }
                .fold(listOf(item.startMs to item.endMs)) { ranges, other ->
                    ranges.flatMap { (a, b) ->
                        buildList {
                            if (other.startMs > a) add(a to minOf(b, other.startMs))
                            if (other.endMs < b) add(maxOf(a, other.endMs) to b)
                        }
                    }
                }
        }.mapNotNull { (a, b) ->
            val start = maxOf(a + 40, last)
            // Trims 40 ms per edge and caps each window at 10 s and at the speaker's remaining 30
            // s budget. For example, the range 1000–5000 gives 1040–4960 and leaves 26080 ms.
            val end = minOf(b - 40, start + 10_000, start + remaining)
            (end - start).takeIf { it >= 2_000 }?.let {
                last = start + it
                remaining -= it
                VoiceprintWindow(speaker, audioStartMs + start, audioStartMs + start + it)
            }
        }
    }
}
