/*
 * Decides which card files fall within a chosen recent-days sync window and counts unsaved files
 * outside it.
 */
package cn.draridex.jiyi

internal val cardSyncRangeOptions = listOf(1, 3, 7, 30, 0)

internal fun inCardSyncRange(name: String, days: Int, now: Long): Boolean {
    // Zero means no limit.
    if (days == 0) return true
    val started = cardFileStartedAt(name) ?: return false
    // With 7 days the window is now minus 604,800,000 ms through now; names without a parsable
    // start time are excluded.
    return started in (now - days * 86_400_000L)..now
}

internal fun cardSyncOutsideRangePending(
    files: List<CardFile>,
    saved: Map<Pair<String, Long>, CardSyncItem>,
    rangeDays: Int,
    now: Long,
): Int = if (rangeDays == 0) 0 else files.count { file ->
    !inCardSyncRange(file.name, rangeDays, now) &&
        saved[file.name to file.bytes]?.status != CardSyncStatus.SAVED
}
