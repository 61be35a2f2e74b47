/*
 * Gives history rows keys that survive refreshes, so a pending recording and the saved record it
 * becomes share one key. Maps keyed by job id, path and record id are pruned to the current inputs
 * on each call.
 */
package cn.draridex.jiyi

internal class HistoryMotionIdentity {
    private var sequence = 0
    private val jobs = mutableMapOf<String, String>()
    private val queues = mutableMapOf<String, String>()
    private val saved = mutableMapOf<String, String>()

    // Assigns stable row keys so a pending item keeps its key once it becomes a saved record.
    fun rows(
        pending: List<PendingRecord>,
        records: List<HistoryRecord>,
    ): List<HistoryMotionRow> {
        val completedJobs = records.mapTo(hashSetOf()) { it.jobId }
        val usedRows = saved.values.toMutableSet()
        for (item in pending) {
            val restoredRow = queues[item.path]
            // Drops a path's key that a saved record already holds unless this item's job owns it,
            // so a fresh key is made.
            if (restoredRow != null && restoredRow in usedRows && jobs[item.jobId] != restoredRow) {
                queues.remove(item.path)
            }
            val id = queues.getOrPut(item.path) { "pending:${item.path}:${sequence++}" }
            if (item.jobId.isNotBlank()) jobs[item.jobId] = id
        }
        val pendingPaths = pending.mapTo(hashSetOf()) { it.path }
        for (record in records) {
            if (record.id in saved) continue
            // A path key passes to a record only once that path is no longer pending.
            val id = jobs[record.jobId] ?: queues[record.audioPath]?.takeIf { record.audioPath !in pendingPaths }
            // add fails for a key already taken, so each key goes to at most one record and the
            // others get their own record key.
            val reusable = id?.takeIf usable@{ usedRows.add(it) }
            saved[record.id] = reusable ?: "record:${record.id}"
        }
        // Pending items whose job already produced a record are hidden so the same row is not
        // shown twice.
        val pendingRows = pending
            .filterNot { it.jobId.isNotBlank() && it.jobId in completedJobs }
            .map { HistoryMotionRow(key = queues.getValue(it.path), pending = it) }
        val savedRows = records.map { HistoryMotionRow(key = saved.getValue(it.id), record = it) }
        queues.keys.retainAll(pending.mapTo(hashSetOf()) { it.path })
        saved.keys.retainAll(records.mapTo(hashSetOf()) { it.id })
        jobs.keys.retainAll((pending.map { it.jobId } + records.map { it.jobId }).toHashSet())
        return pendingRows + savedRows
    }
}
