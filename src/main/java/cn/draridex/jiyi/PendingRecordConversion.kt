/*
 * Prepares one pending record's audio while holding a permit from the conversions semaphore, which
 * bounds how many preparations run at once. Success and failure both bump revision; a failure is
 * saved as the record's errorMessage, but cancellation skips that.
 */
package cn.draridex.jiyi

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withPermit

internal class PendingRecordConversion(
    private val service: ProcessingService,
    private val item: PendingRecord
) {
    suspend fun run() {
        try {
            service.conversions.withPermit { service.prepareAudio(item) }
            service.revision++
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            service.pending.updateProcessing(item.copy(error = error.localizedMessage ?: service.getString(R.string.error_processing)))
            service.revision++
        } finally {
            // Clears the path from preparing and progress even on cancellation.
            service.preparing -= item.path
            service.progress.remove(item.path)
            service.publish()
            service.changed.trySend(Unit)
        }
    }

}
