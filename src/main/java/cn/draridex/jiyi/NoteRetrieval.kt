/*
 * Ranks history records against a question's terms and returns the top twenty with transcripts cut
 * to excerpts around term hits.
 */
package cn.draridex.jiyi

import java.text.Normalizer

fun retrievalTerms(question: String): List<String> {
    val clean = Normalizer.normalize(question, Normalizer.Form.NFKC).lowercase()
    // Word tokens that contain no CJK ideographs; Han runs are split into bigrams below.
    val asciiTerms = Regex("[[\\p{L}\\p{N}_-]&&[^\\p{IsHan}]]+").findAll(clean).map { it.value }
        .filter { it.length > 1 && it.none { c -> c in '\u3400'..'\u9fff' } }
    val cjkTerms = Regex("[\\p{IsHan}]+").findAll(clean).flatMap { match ->
        sequence { if (match.value.length <= 12) yield(match.value); yieldAll(match.value.windowed(size = 2)) }
    }
    // Duplicates dropped, capped at 100 terms.
    return (asciiTerms + cjkTerms).distinct().take(100).toList()
}

fun retrievalExcerpt(text: String, terms: List<String>, limit: Int = 6_000): String {
    if (text.length <= limit) return text
    val ranges = terms.flatMap { term ->
        var from = 0
        sequence { repeat(4) {
            val at = text.indexOf(term, startIndex = from, ignoreCase = true).takeIf { it >= 0 }
            // Up to four hits per term, each widened to 200 characters before and 1,000 after,
            // clamped to the text.
            if (at != null) { yield((at - 200).coerceAtLeast(0)..(at + 1_000).coerceAtMost(text.lastIndex)); from = at + term.length }
        } }
    }.sortedBy { it.first }.fold(mutableListOf<IntRange>()) { done, range ->
        val last = done.lastOrNull()
        // Ranges sorted by start merge when they overlap or touch.
        if (last == null || range.first > last.last + 1) done += range
        else done[done.lastIndex] = last.first..maxOf(last.last, range.last)
        done
    }
    if (ranges.isEmpty()) return text.take(limit)
    // Excerpts joined with an ellipsis line, then cut to the limit.
    return ranges.joinToString("\n…\n") { text.substring(it.first, it.last + 1) }.take(limit)
}

fun retrieveRecords(records: List<HistoryRecord>, question: String): List<HistoryRecord> {
    val terms = retrievalTerms(question)
    return records.filterNot { it.deletedAt != 0L || it.isExample }.mapIndexed { index, record ->
        val text = listOf(record.result.transcript, record.result.summary, record.result.insightText()).joinToString("\n")
        // A term in the name scores 4, in the body text 1; the index breaks score ties by input
        // order.
        Triple(index, record, terms.sumOf { term -> if (record.name.contains(term, true)) 4 else 0 } + terms.sumOf { term -> if (text.contains(term, true)) 1 else 0 })
    }.sortedWith(compareByDescending<Triple<Int, HistoryRecord, Int>> { it.third }.thenBy { it.first }).take(20)
        .map { (_, record, _) -> record.copy(result = record.result.copy(transcript = retrievalExcerpt(record.result.transcript, terms))) }
}
