/*
 * Wraps either a pending item or a saved record under a stable key.
 */
package cn.draridex.jiyi

internal data class HistoryMotionRow(
    val key: String,
    val pending: PendingRecord? = null,
    val record: HistoryRecord? = null,
) {
    /**
     * A queued transcription outranks a dismissable pin, and records and other pending items are
     * NORMAL.
     */
    val priority: HistoryPriority
        get() = when {
            pending?.isTranscriptionQueued == true -> HistoryPriority.TRANSCRIBING
            pending?.canDismissTranscriptionPin == true -> HistoryPriority.AWAITING_TRANSCRIPTION
            else -> HistoryPriority.NORMAL
        }
}

/**
 * A pending recording whose transcription was put off: it is not queued, not being processed and
 * its reminder was dismissed. Such rows leave the list for the untranscribed page.
 */
internal fun HistoryMotionRow.isUntranscribed(isProcessing: (PendingRecord) -> Boolean): Boolean {
    val item = pending ?: return false
    return record == null && !item.isTranscriptionQueued && !item.hasNoSpeech &&
        item.transcriptionPinDismissed && !isProcessing(item)
}
