/*
 * Sort options for the history list: each carries a string resource label and reads a title or
 * numeric key from a row, preferring the record's value over the pending one's.
 */
package cn.draridex.jiyi

internal enum class HistorySort(val label: Int) {
    AUDIO_CREATED(R.string.history_sort_audio_created),
    TRANSCRIBED(R.string.history_sort_transcribed),
    DURATION(R.string.history_sort_duration),
    FILE_NAME(R.string.history_sort_file_name),
    TOPIC(R.string.history_sort_topic);

    fun title(row: HistoryMotionRow): String = when (this) {
        FILE_NAME -> row.record?.name ?: row.pending?.name.orEmpty()
        else -> row.record?.recordingOverview?.title ?: row.record?.topicSubtitle() ?: row.pending?.customSubtitle.orEmpty()
    }

    fun number(row: HistoryMotionRow): Long? = when (this) {
        // Zero or negative start times become null.
        AUDIO_CREATED -> (row.record?.startedAt ?: row.pending?.startedAt)?.takeIf { it > 0L }
        TRANSCRIBED -> row.record?.createdAt?.takeIf { it > 0L }
        // A zero duration is kept as a key; only negative values become null.
        DURATION -> (row.record?.durationMs ?: row.pending?.durationMs)?.takeIf { it >= 0L }
        FILE_NAME, TOPIC -> null
    }

    companion object {
        /**
         * A null or unknown name falls back to AUDIO_CREATED.
         */
        fun valueOrDefault(value: String?): HistorySort = entries.firstOrNull { it.name == value } ?: AUDIO_CREATED
    }
}
