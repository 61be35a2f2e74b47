/*
 * Permanently deletes trashed history and pending records and then removes the audio files that no
 * surviving record still uses. Everything runs under the shared history write lock. The signed-in
 * account must match both stores' owners before anything is deleted. The file cleanup runs only
 * when at least one record was actually removed. It returns that removed count.
 */
package cn.draridex.jiyi

import android.content.Context

internal data class TrashDeletion(
    val history: Map<String, Long>,
    val pending: Map<String, Long>,
    val title: String? = null
) {
    /**
     * Counts the entries requested in both maps, which can be more than delete later reports as
     * removed.
     */
    val count get() = history.size + pending.size

    fun delete(
        context: Context,
        repository: HistoryRepository,
        queue: PendingRecordStore
    ): Int = synchronized(historyStorageWriteLock) {
        val current = AccountSession.read(context)
            ?.optJSONObject("user")
            ?.optString("id")
            .orEmpty()
        // Throws IllegalStateException when the session account differs from either store's owner,
        // before any record is touched.
        check(
            current == repository.accountOwner &&
                current == queue.accountOwner
        )
        val removed = repository.deleteTrashed(history)
        val queueRemoved = queue.deleteTrashed(pending)
        val removedCount = removed.size + queueRemoved.size
        if (removedCount > 0) {
            repository.refresh()
            // These are the files still referenced after the refresh. The set difference below
            // keeps any file shared with a surviving record.
            val referenced = recordingFiles(
                repository.allRecords(),
                queue.load(true)
            )
            val roots = listOf(context.filesDir, context.cacheDir) +
                context.getExternalFilesDirs(null).filterNotNull()
            val absoluteRoots = roots.map { root ->
                root.canonicalFile.toPath()
            }
            val cards = java.io.File(context.filesDir, "recording-cards")
                .canonicalFile.toPath()
            // Only files inside app storage and outside the recording cards are removed.
            (recordingFiles(removed, queueRemoved) - referenced).forEach { file ->
                val path = file.toPath()
                val internal = file.isFile &&
                    path.startsWith(cards) == false && absoluteRoots.any(path::startsWith)
                // A failed delete throws only if the file still exists. The records are already
                // gone when this throws.
                if (internal && !file.delete() && file.exists()) {
                    throw IllegalStateException("Unable to remove recording audio")
                }
            }
        }
        removedCount
    }
}

/**
 * Gathers history audio paths plus each pending record's own path and source paths. Blank paths
 * are skipped, and the rest are canonicalized so that the set difference and prefix checks compare
 * like with like.
 */
private fun recordingFiles(
    history: List<HistoryRecord>,
    pending: List<PendingRecord>
): Set<java.io.File> =
    (history.map { it.audioPath } +
        pending.flatMap { listOf(it.path) + it.sourcePaths }
        )
        .filter { it.isNotBlank() }
        .mapTo(HashSet()) { java.io.File(it).canonicalFile }
