/*
 * Runs one card transfer at a time: a ChannelListener tied to a transfer id turns channel
 * callbacks into UI state updates and settles a deferred that the awaiting caller reads as either
 * a file with its byte count or an exception. Every callback first checks that generation still
 * equals its id, so callbacks from a superseded transfer are ignored.
 */
package cn.draridex.jiyi

import android.os.SystemClock
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CardSyncController {
    private inner class ChannelListener(
        private val id: Long,
        private val item: CardSyncItem,
        private val result: CompletableDeferred<Pair<File, Long>>,
        private val channel: CardChannel
    ) : CardTransferListener {
        override fun wifiStage(stage: String) {
            if (generation == id && !closed) {
                lastProgressAt = SystemClock.elapsedRealtime()
                // The launched update checks generation again, because a new transfer may begin
                // before this coroutine runs.
                scope.launch {
                        if (generation == id) update {
                            it.copy(
                                status = stage
                            )
                        } } }
        }

        override fun wifiClosed() {
            if (generation == id && !closed) {
                scope.launch {
                        if (generation == id) update {
                            it.copy(
                                wifiSyncing = false
                            )
                        } } }
        }

        /**
         * A size other than the expected one fails the transfer: with item.size 1000 and total
         * 1200, the deferred gets an IOException.
         */
        override fun started(total: Long) {
            if (generation == id && total != item.size) {
                result.completeExceptionally(IOException("Remote recording changed size"))
            }
        }

        override fun progress(received: Long, total: Long) {
            if (generation == id && !closed) { lastProgressAt = SystemClock.elapsedRealtime(); scope.launch { progressUpdate(id, received, total) } }
        }

        /**
         * A pause also ends the await, as a SyncPause that the caller can tell apart from an
         * IOException.
         */
        override fun paused(received: Long) {
            if (generation == id) {
                result.completeExceptionally(SyncPause())
            }
        }

        override fun error(message: String) {
            if (generation == id) {
                // Wi-Fi failures on the automatic channel ask the caller to fall back
                if (channel == CardChannel.AUTO && message.startsWith("WIFI_")) {
                    result.completeExceptionally(WifiFallbackRequired())
                } else {
                    result.completeExceptionally(IOException(message))
                }
            }
        }

        override fun complete(file: File, received: Long) {
            if (generation == id) {
                result.complete(file to received)
            }
        }
    }

    suspend fun reconcileFiles(device: String, files: List<CardFile>) {
        // Stored entries are pruned on the IO dispatcher, and the caller is suspended until that
        // finishes.
        withContext(Dispatchers.IO) { store.removeMissing(device, files) }
    }

    /**
     * Only imageSync is replaced, rebuilt from the current automatic and immediate values.
     */
    private fun selectUi(state: CardUiState): CardUiState = state.copy(imageSync = CardSyncUi(automatic = automatic, immediate = immediate))
}
