/*
 * Drains the import queue one item at a time, checking ownership before each removal and
 * signalling changed after each item; a failed read is logged and toasted without stopping the
 * loop.
 */
package cn.draridex.jiyi

import java.util.concurrent.CancellationException

internal class ImportQueueDrainer(private val service: ProcessingService) {
    suspend fun drain() {
        try {
            while (service.imports.isNotEmpty()) {
                service.ensureOwner()
                try {
                    val item = service.imports.removeFirst()
                    service.importAudio(item.first, item.second, item.third)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    Diagnostics.event("import.read_failed", error.javaClass.simpleName, true)
                    TopToast.show(service.getString(R.string.error_read_audio))
                }
                service.changed.trySend(Unit)
            }
        } finally {
            // Runs on every exit, including cancellation or an ensureOwner failure, so importing
            // is cleared and state is republished.
            service.importing = false
            service.publish()
            service.changed.trySend(Unit)
        }
    }
}
