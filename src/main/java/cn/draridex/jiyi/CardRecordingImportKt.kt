/*
 * Splits one list of millisecond marks across recording files, placing each file on a shared
 * timeline by the timestamp that starts its name.
 */
package cn.draridex.jiyi

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * The name comes first so cardFileMarks can recover it by cutting at the first colon.
 */
fun recordingIdentity(file: CardFile): String = "${file.name}:${file.bytes}"

fun cardFileMarks(identities: List<String>, marks: List<Long>): Map<String, List<Long>> {
    // A single file takes every mark unchanged, with no name parsing.
    if (identities.size == 1) return mapOf(identities.single() to marks)
    val format = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
    val starts = identities.map { identity ->
        identity to runCatching {
            LocalDateTime.parse(identity.substringBefore(':').take(14), format)
                .toEpochSecond(ZoneOffset.UTC) * 1000
        }.getOrNull()
    }
    // One unparseable name gives every file an empty list rather than a partial split.
    if (starts.any { it.second == null }) return identities.associateWith { emptyList() }
    val known = starts.sortedBy { it.second }
    // The earliest file's start is the zero point for all marks.
    val first = known.firstOrNull()?.second ?: return emptyMap()
    // Each file gets the marks between its own start and the next file's start, relative to its start.
    return known.mapIndexed { index, (identity, start) ->
        val local = checkNotNull(start) - first
        val nextStart = known.getOrNull(index + 1)?.second
        val end = if (nextStart == null) Long.MAX_VALUE else nextStart - first
        // For files starting at 10:00:00 and 10:01:00, mark 90000 falls in the second file's
        // window and becomes 30000.
        identity to marks.filter { it >= local && it < end }.map { it - local }
    }.toMap()
}
