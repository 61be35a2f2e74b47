/*
 * Tracks which record paths are being processed, up to a fixed limit of concurrent slots.
 */
package cn.draridex.jiyi

import kotlin.ranges.coerceAtLeast

class ProcessingSlots(private val limit: Int = 10) {
    /**
     * A limit of zero or less throws IllegalArgumentException here.
     */
    init { require(limit > 0) }
    private val active = linkedSetOf<String>()
    val size: Int get() = active.size
    val paths: Set<String> get() = active.toSet()

    fun admit(pending: List<PendingRecord>): List<PendingRecord> {
        // Only live, confirmed, error-free records not already active are taken, one per path;
        // with limit 10 and 8 active, at most 2.
        val next = pending.asSequence()
            .filter { it.deletedAt == 0L && it.transcriptionConfirmed && it.error.isBlank() && it.path !in active }
            .distinctBy(PendingRecord::path)
            .take((limit - size).coerceAtLeast(0))
            .toList()
        // Paths stay reserved until release or clear is called.
        active += next.map(PendingRecord::path)
        return next
    }

    fun release(path: String) { active.remove(path) }
    fun clear() { active.clear() }
}
