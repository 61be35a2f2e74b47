@file:JvmName("ChatMediaImportKt")

package cn.draridex.jiyi

/**
 * A live history record wins over a pending entry; soft-deleted entries are skipped.
 */
internal fun mediaImportRecordId(key: String, pending: List<PendingRecord>, records: List<HistoryRecord>): String? =
    records.firstOrNull { it.mediaImportKey == key && it.deletedAt == 0L }?.id
        ?: pending.firstOrNull { it.mediaImportKey == key && it.deletedAt == 0L }?.let { "pending-audio:${it.path}" }
