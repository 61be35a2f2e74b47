package cn.draridex.jiyi

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

internal fun noteDigest(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

internal fun splitNote(record: HistoryRecord): List<NoteChunk> {
    val parts = listOf(
        "transcript" to record.result.transcript,
        "summary" to listOf(record.result.summary, record.result.insightText(), record.result.keyPoints.joinToString("\n"), record.result.actionItems.joinToString("\n")).filterNot(String::isBlank).joinToString("\n")
    )
    return parts.flatMap { (source, text) ->
        buildList {
            var start = 0
            while (start < text.length) {
                // A chunk cut at a newline keeps more than 900 characters.
                var end = minOf(text.length, start + 1_600)
                if (end < text.length) {
                    // Prefer breaking at a line end, and never split a surrogate pair.
                    text.lastIndexOf('\n', end - 1).takeIf { it > start + 900 }?.let { end = it + 1 }
                    if (end > 0 && text[end - 1].isHighSurrogate()) end--
                }
                val segment = text.substring(start, end)
                if (segment.isNotBlank()) {
                    // Fifteen hex digits are 60 bits, so the id always fits a positive Long;
                    // edited text yields a new id.
                    val id = "N" + noteDigest("${record.id}:$source:$start:$segment").take(15).toLong(16)
                    val startTime = if (source == "transcript") record.result.segments.firstOrNull {
                        // indexOf searches the whole transcript; chunks with no matching segment
                        // get 0.
                        val at = text.indexOf(it.text)
                        at in start until end
                    }?.startMs ?: 0L else 0L
                    add(NoteChunk(id, record.id, record.name, record.createdAt, source, start, end, startTime, segment))
                }
                if (end == text.length) break
                // Consecutive chunks overlap by up to 180 characters.
                start = maxOf(end - 180, start + 1)
                if (start > 0 && text[start].isLowSurrogate()) start++
            }
        }
    }
}

internal fun noteIndexTerms(text: String): List<String> {
    val normalized = Normalizer.normalize(text, Normalizer.Form.NFKC).lowercase(Locale.ROOT)
    // Tokens holding CJK ideographs are left to the Han pass below.
    val terms = Regex("[\\p{L}\\p{N}_-]+").findAll(normalized).filterNot { item -> item.value.any { it in '㐀'..'鿿' } }.map { it.value }.toMutableList()
    // Han runs are indexed as single characters and overlapping bigrams.
    Regex("[\\p{IsHan}]+").findAll(normalized).forEach { match ->
        if (match.value.length == 1) terms += match.value
        // windowed(2) yields nothing for a single character, hence the line above.
        terms += match.value.windowed(2)
    }
    return terms.distinct()
}

internal fun noteChunkBatches(chunks: Sequence<NoteChunk>, budget: Int = 48_000): Sequence<List<NoteChunk>> = sequence {
    var batch = mutableListOf<NoteChunk>()
    var characters = 0
    chunks.forEach {
        // A chunk longer than the budget still gets a batch of its own.
        if (batch.isNotEmpty() && (characters + it.text.length > budget || batch.size >= 60)) {
            yield(batch)
            batch = mutableListOf()
            characters = 0
        }
        batch += it
        characters += it.text.length
    }
    if (batch.isNotEmpty()) yield(batch)
}

/**
 * When the recording was made: its start time when one is known, otherwise its creation time.
 */
internal val HistoryRecord.noteRecordingTime: Long
    get() = startedAt.takeIf { it > 0L } ?: createdAt

/**
 * True when the record holds any text that splitNote would turn into chunks.
 */
internal val HistoryRecord.hasNoteText: Boolean
    get() = result.transcript.isNotBlank() || result.summary.isNotBlank() || result.insightText().isNotBlank() ||
        result.keyPoints.any(String::isNotBlank) || result.actionItems.any(String::isNotBlank)

/**
 * The chunks a review reads for this record: its summary chunks, or its transcript chunks when it
 * has no summary.
 */
internal fun HistoryRecord.reviewNoteChunks(): List<NoteChunk> =
    splitNote(this).let { chunks -> chunks.filter { it.field == "summary" }.ifEmpty { chunks } }
