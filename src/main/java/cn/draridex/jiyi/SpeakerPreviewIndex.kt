/*
 * Picks a short preview span of the audio in which one speaker, or a set of speakers, talks alone.
 * The constructor indexes the valid segments as turns, both by speaker identity and by start time,
 * and keeps a running maximum of turn ends. range walks each matching turn, cuts out the parts
 * where other speakers talk, and keeps the longest clean stretch, clipped to the audio length.
 */
package cn.draridex.jiyi

class SpeakerPreviewIndex(record: HistoryRecord) {
    private data class Turn(val index: Int, val start: Long, val end: Long, val identity: String?)

    /**
     * Uses the audio duration first, then the record duration, and skips negative values; if
     * neither is usable, turns are never clipped.
     */
    private val limit = record.audioDurationMs?.takeIf { it >= 0L }
        ?: record.durationMs?.takeIf { it >= 0L }
        ?: Long.MAX_VALUE
    /**
     * Skips segments with a negative start or no positive length; index keeps the original segment
     * position.
     */
    private val turns = record.result.segments.mapIndexedNotNull { index, speech ->
        if (speech.startMs < 0L || speech.endMs <= speech.startMs) null
        else Turn(index, speech.startMs, speech.endMs, speakerReferenceIdentity(speech.speaker))
    }
    private val byIdentity = turns.groupBy { it.identity }
    private val byTime = turns.sortedBy { it.start }

    // Running maximum of turn ends in start order, used to find the first turn that can overlap a time.
    private val latestEnds = LongArray(byTime.size).also { ends ->
        var latest = 0L
        byTime.forEachIndexed { index, turn ->
            latest = maxOf(latest, turn.end)
            ends[index] = latest
        }
    }

    fun range(sources: List<String>): SpeakerPreviewRange? {
        val ids = sources.mapNotNull(::speakerReferenceIdentity).toSet()
        // Unparseable sources are dropped, so an empty id set yields null; with several ids, turns
        // are re-sorted into segment order.
        val matches = if (ids.size == 1) byIdentity[ids.first()]
            .orEmpty() else ids.flatMap { byIdentity[it].orEmpty() }.sortedBy(Turn::index)
        // Longest stretch without other speakers, longer than 249 ms and capped at 10 s.
        var best: SpeakerPreviewRange? = null
        var bestLength = 249L

        fun offer(start: Long, end: Long) {
            val length = (end - start).coerceAtMost(10_000L)
            if (length <= bestLength) return
            best = SpeakerPreviewRange(start, start + length)
            bestLength = length
        }

        for (match in matches) {
            val end = minOf(match.end, limit)
            // Skips the turn when even its full length cannot beat the current best.
            if (end - match.start <= bestLength) continue
            var start = match.start
            for (index in firstOverlap(match.start) until byTime.size) {
                val turn = byTime[index]
                if (turn.start >= end) break
                // Example: match 0–8000 with another speaker at 3000–4000 offers 0–3000, then
                // resumes at 4000, so 4000–8000 wins.
                if (turn.identity in ids || turn.end <= start) continue
                offer(start, turn.start)
                start = turn.end
                if (start >= end) break
            }
            offer(start, end)
            // No later turn can beat the 10 s cap.
            if (bestLength == 10_000L) break
        }
        return best
    }

    /**
     * Binary search for the first index whose running maximum end is past start; every earlier
     * turn ends at or before start.
     */
    private fun firstOverlap(start: Long): Int {
        var low = 0
        var high = latestEnds.size
        while (low < high) {
            val mid = (low + high) ushr 1
            if (latestEnds[mid] <= start) low = mid + 1 else high = mid
        }
        return low
    }
}
