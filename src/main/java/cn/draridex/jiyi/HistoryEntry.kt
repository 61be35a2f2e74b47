/*
 * Models history list items, each giving a string key derived from its content.
 */
package cn.draridex.jiyi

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
