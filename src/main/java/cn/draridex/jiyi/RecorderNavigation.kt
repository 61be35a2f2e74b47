/*
 * Models an immutable back stack where every operation returns a new instance and the stack is
 * never empty. Selecting RECORD resets to the root; selecting any other screen first strips
 * heatmap entries and then pushes. History sub-views open only from the plain history destination.
 * The stack is saved as a version tag followed by eight strings per entry, and restore also
 * accepts older, narrower layouts.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.saveable.Saver

/** Custom navigation back stack. */
data class RecorderNavigation(
    val entries: List<RecorderDestination> = listOf(RecorderDestination(Screen.RECORD))
) {
    init { require(entries.isNotEmpty()) }

    val current: RecorderDestination get() = entries.last()
    val canGoBack: Boolean get() = entries.size > 1

    /**
     * Example: with [RECORD, HISTORY, HISTORY heatmap], selecting HISTORY filters to [RECORD,
     * HISTORY], and the push then leaves it unchanged because HISTORY is already on top.
     */
    fun select(screen: Screen): RecorderNavigation = if (screen == Screen.RECORD) RecorderNavigation() else {
        val packaged = entries.filterNot { it.historyHeatmap }.let { packaged ->
            if (packaged.size != entries.size) if (packaged.isEmpty()) RecorderNavigation() else copy(entries = packaged) else this
        }
        packaged.push(RecorderDestination(screen))
    }
    fun openRecord(
        id: String,
        excerpt: String = "",
        sourceField: String = "",
        sourceStart: Int = 0
    ): RecorderNavigation = push(
        RecorderDestination(Screen.HISTORY, id, excerpt, sourceField, sourceStart)
    )
    fun openHistorySettings(): RecorderNavigation =
        push(RecorderDestination(Screen.HISTORY, historySettings = true))
    fun openHistoryHeatmap(): RecorderNavigation =
        if (current == RecorderDestination(Screen.HISTORY)) push(
            RecorderDestination(Screen.HISTORY, historyHeatmap = true)
        ) else this
    fun closeHistoryHeatmap(): RecorderNavigation =
        if (current.historyHeatmap) select(Screen.HISTORY) else this
    fun openHistoryUntranscribed(): RecorderNavigation =
        if (current == RecorderDestination(Screen.HISTORY)) push(
            RecorderDestination(Screen.HISTORY, historyUntranscribed = true)
        ) else this

    /** A record opened from a list, a chat citation or settings; closing it pops back. */
    fun openReview(id: String): RecorderNavigation = openRecord(id)
    fun closeReview(): RecorderNavigation = back()
    fun openSettings(): RecorderNavigation = openHistorySettings()
    fun openUntranscribed(): RecorderNavigation = openHistoryUntranscribed()
    /** The trash is a settings page; the caller sets that page before switching tabs. */
    fun openTrash(): RecorderNavigation = select(Screen.SETTINGS)

    /**
     * Pushing a destination equal to the top returns this, so repeated taps never stack
     * duplicates.
     */
    private fun push(destination: RecorderDestination) =
        if (destination == current) this else copy(entries = entries + destination)

    /** Pops one level, or leaves the root unchanged. */
    fun back(): RecorderNavigation = if (canGoBack) copy(entries = entries.dropLast(1)) else this

    fun savedEntries(): ArrayList<String> = ArrayList(buildList {
        add(VERSION)
        entries.forEach {
            addAll(listOf(it.screen.name, it.recordId.orEmpty(), it.excerpt, it.sourceField, it.sourceStart.toString(), it.historySettings.toString(), it.historyHeatmap.toString(), it.historyUntranscribed.toString()))
        }
    })

    companion object {
        /** Saves the back stack as a flat, versioned list of strings. */
        val StateSaver: Saver<RecorderNavigation, ArrayList<String>> = Saver(
            save = { it.savedEntries() },
            restore = { restore(it) }
        )

        fun restore(values: List<String>): RecorderNavigation {
            // Any first value that is not a known tag is read as untagged legacy data with three
            // fields per entry. For example, a "v4" list of 15 values drops the tag and leaves 14
            // values, which is two entries of seven.
            val legacyWithoutVersion = values.firstOrNull() !in setOf(VERSION, "v2", "v3", "v4")
            val width = when (values.firstOrNull()) { VERSION -> 8; "v4" -> 7; "v3" -> 6; "v2" -> 5; else -> 3 }
            val payload = if (legacyWithoutVersion) values else values.drop(1)
            // An empty payload, or one that does not split evenly into entries, falls back to the
            // default root stack.
            if (payload.isEmpty() || payload.size % width != 0) return RecorderNavigation()
            return RecorderNavigation(payload.chunked(width).map {
                // An unknown screen name aborts the whole restore to the default stack, and fields
                // missing from narrower formats default to empty, 0 or false.
                RecorderDestination(
                    Screen.entries.firstOrNull { s -> s.name == it[0] } ?: return RecorderNavigation(),
                    it[1].takeIf(String::isNotEmpty), it[2], it.getOrElse(3) { "" },
                    it.getOrElse(4) { "" }.toIntOrNull() ?: 0,
                    it.getOrElse(5) { "" } == "true",
                    it.getOrElse(6) { "" } == "true",
                    it.getOrElse(7) { "" } == "true")
            })
        }
        private const val VERSION = "v5"
    }
}
