/*
 * Turns a transfer's callbacks into the CompletableDeferred a receiver awaits, completing it with
 * the file and received count, or failing it on a size change, pause or error. Each callback first
 * compares controller.generation with id, so events from a replaced transfer are dropped.
 */
package cn.draridex.jiyi

import android.os.SystemClock
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

// Callbacks only act while the controller is still on the transfer generation they were created for.
class CardSyncControllerReceiveListener(
    private val controller: CardSyncController,
    private val id: Long,
    private val item: CardSyncItem,
    private val result: CompletableDeferred<Pair<File, Long>>
) : CardTransferListener {
    override fun started(total: Long) {
        // A matching total leaves the deferred pending; once completed, later complete calls have
        // no effect.
        if (controller.generation == id && total != item.size) {
            result.completeExceptionally(IOException("Remote recording changed size"))
        }
    }

    override fun progress(received: Long, total: Long) {
        // Progress is also skipped after close, and it refreshes lastProgressAt before handing the
        // update to the controller's scope.
        if (controller.generation == id && !controller.closed) {
            controller.lastProgressAt = SystemClock.elapsedRealtime()
            controller.scope.launch { controller.progressUpdate(id, received, total) }
        }
    }

    override fun paused(received: Long) {
        if (controller.generation == id) {
            // A pause fails the deferred with SyncPause rather than IOException, so the awaiter
            // can tell the two apart by type.
            result.completeExceptionally(CardSyncController.SyncPause())
        }
    }

    override fun complete(file: File, received: Long) {
        if (controller.generation == id) {
            result.complete(file to received)
        }
    }

    override fun error(message: String) {
        if (controller.generation == id) {
            result.completeExceptionally(IOException(message))
        }
    }

    /**
     * Wi-Fi stage and close events do not affect this receive.
     */
    override fun wifiStage(stage: String) = Unit

    override fun wifiClosed() = Unit
}
