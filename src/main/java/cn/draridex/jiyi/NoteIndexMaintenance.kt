/*
 * Keeps the note search index in step with the record list. Each new list waits 350 ms, then opens
 * an index, synchronizes it and closes it. A newer list cancels the pass still running.
 */
package cn.draridex.jiyi

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.io.use
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

suspend fun maintainNoteIndex(context: Context, owner: String, records: StateFlow<List<HistoryRecord>>) {
    records.collectLatest { current ->
        delay(350)
        // Captured so the synchronize callback can check whether this pass was cancelled.
        val job = coroutineContext
        try {
            NoteSearchIndex(context, owner).use { idx -> idx.synchronize(current, true) { job.ensureActive() } }
        } catch (cancelled: CancellationException) {
            // Rethrown so that the broad Exception catch below does not swallow cancellation.
            throw cancelled
        } catch (error: Exception) {
            Log.w("NoteSearchIndex", "Background index update deferred")
        }
    }
}
