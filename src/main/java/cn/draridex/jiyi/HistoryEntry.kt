/*
 * Models history list items, each giving a string key derived from its content.
 */
package cn.draridex.jiyi

import java.time.Instant
import java.time.ZoneId

/** An entry in the history list: a section header, a recording, or the count of untranscribed recordings. */
internal sealed interface HistoryEntry {
    val key: String

    data class Header(val section: HistorySection) : HistoryEntry {
        /**
         * The key comes from the section's string form, so two headers for equal sections share a
         * key.
         */
        override val key: String = "section:$section"
    }

    data class Recording(val row: HistoryMotionRow) : HistoryEntry {
        override val key: String = row.key
    }

    data class Untranscribed(val count: Int) : HistoryEntry {
        /**
         * Every Untranscribed entry has this same key, whatever its count.
         */
        override val key: String = "untranscribed"
    }
}

/**
 * Lays sorted rows out as list entries. Rows put off for later transcription leave the list and
 * are counted in one Untranscribed entry at the top. With a selected day, its header comes next,
 * even when no row falls on it, followed by the rows. Otherwise queued and pinned rows follow
 * without a header, and every other row comes under the header of its section for the sort order:
 * the day of its timestamp, its duration range or the first letter of its title, or Unknown when
 * it lacks that value. A header is given only once; a name label that comes back after another
 * one opens a new Name section with the next index.
 */
internal fun historyEntries(
    rows: List<HistoryMotionRow>,
    order: HistorySort,
    zone: ZoneId,
    isProcessing: (PendingRecord) -> Boolean,
    selectedDay: HistorySection.Day?,
): List<HistoryEntry> = buildList {
    val untranscribed = rows.count { it.isUntranscribed(isProcessing) }
    if (untranscribed > 0) add(HistoryEntry.Untranscribed(untranscribed))
    val listed = rows.filterNot { it.isUntranscribed(isProcessing) }
    if (selectedDay != null) add(HistoryEntry.Header(selectedDay))
    val shown = hashSetOf<HistorySection>()
    var nameIndex = -1
    var nameLabel: String? = null
    listed.forEach { row ->
        if (selectedDay == null && row.priority == HistoryPriority.NORMAL) {
            val section = when (order) {
                HistorySort.AUDIO_CREATED, HistorySort.TRANSCRIBED -> order.number(row)?.let {
                    HistorySection.Day(Instant.ofEpochMilli(it).atZone(zone).toLocalDate())
                }
                HistorySort.DURATION -> order.number(row)?.let {
                    HistorySection.Duration(HistoryDurationRange.forDuration(it))
                }
                HistorySort.FILE_NAME, HistorySort.TOPIC -> order.title(row).trim().takeIf { it.isNotEmpty() }?.let { title ->
                    val label = String(Character.toChars(title.codePointAt(0))).uppercase()
                    if (label != nameLabel) {
                        nameIndex++
                        nameLabel = label
                    }
                    HistorySection.Name(nameIndex, label)
                }
            } ?: HistorySection.Unknown(order)
            if (shown.add(section)) add(HistoryEntry.Header(section))
        }
        add(HistoryEntry.Recording(row))
    }
}
