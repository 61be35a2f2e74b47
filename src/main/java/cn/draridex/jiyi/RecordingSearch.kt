/*
 * Search predicates for records: a blank query matches everything, and text comparisons ignore
 * case.
 */
package cn.draridex.jiyi

internal fun PendingRecord.matchesSearch(query: String): Boolean {
    // Only this predicate trims. matchesHistorySearch uses its term untrimmed, so spaces around
    // that term must match literally.
    val term = query.trim()
    if (term.isBlank()) return true
    return listOf(name, customSubtitle).any { it.contains(term, ignoreCase = true) }
}

internal fun HistoryRecord.matchesHistorySearch(term: String): Boolean {
    if (term.isBlank()) return true
    // Null fields never match.
    fun matchesTerm(text: String?): Boolean = text?.contains(term, ignoreCase = true) == true
    if (matchesTerm(recordingOverview?.title)) return true
    if (matchesTerm(name) || matchesTerm(topicSubtitle()) || matchesTerm(result.transcript)) return true
    if (matchesTerm(result.summary)) return true
    // One matching key point or action item is enough for the record to match.
    if (result.keyPoints.any(::matchesTerm)) return true
    if (result.actionItems.any(::matchesTerm)) return true
    if (matchesTerm(result.insightText())) return true
    return false
}
