/*
 * Forwards one download's progress callbacks into the controller's UI state, and ignores any
 * callback once the controller has moved to another transfer or cleared it. Each callback first
 * checks current() and then applies a copy-based update. An error either ends the transfer or,
 * once per listener, starts a coroutine on controller.scope that waits for awaitWifiConnection,
 * refreshes info and calls controller.download with a BLE request. Completion clears the transfer
 * state and then launches completeDownload with the values this listener was built with.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class CardManualTransferDownloadListener(
    private val controller: CardManualTransferController,
    private val id: Int,
    private val request: CardDownload,
    private val codecHint: AudioCodec,
    private val sourceDevice: CardDevice?,
    private val owner: String,
    private val folder: File,
    private val currentState: CardUiState,
    private val recordingTitle: String,
) : CardTransferListener {
    /**
     * Set before the retry coroutine starts, so a second qualifying error from this listener goes
     * straight to the plain failure path.
     */
    private var fallbackStarted = false

    /**
     * True only while this listener's id is the controller's transferId and a transfer is still in
     * state, so callbacks from a superseded or finished download do nothing.
     */
    internal fun current(): Boolean =
        controller.transferId == id && controller.state().transfer != null

    override fun started(total: Long) {
        if (!current()) return
        // The safe call keeps transfer null if it was cleared between the check and the update.
        controller.update { state -> state.copy(transfer = state.transfer?.copy(total = total)) }
    }

    override fun progress(received: Long, total: Long) {
        if (!current()) return
        controller.update { state -> state.copy(transfer = state.transfer?.copy(received = received, total = total)) }
    }

    override fun paused(received: Long) {
        if (!current()) return
        controller.update { state -> state.copy(transfer = state.transfer?.copy(received = received, paused = true)) }
    }

    override fun error(message: String) {
        if (!current()) return
        // A failed Wi-Fi transfer of a larger file on the automatic channel is retried once over BLE
        if (!fallbackStarted &&
            request.channel == CardChannel.AUTO &&
            request.entry.bytes >= 60 * 1024 &&
            message.startsWith("WIFI_")
        ) {
            fallbackStarted = true
            controller.update { state ->
                state.copy(wifiStage = controller.text(R.string.card_switching_ble, emptyArray()))
            }
            val job = controller.scope.launch {
                try {
                    // If awaitWifiConnection has not returned after 25,000 ms, withTimeout throws
                    // TimeoutCancellationException, which is caught below.
                    withTimeout(25_000) { controller.awaitWifiConnection() }
                    // Checked again after suspending, because another transfer may have replaced
                    // this one during the wait.
                    if (!current()) return@launch
                    controller.refreshInfo()
                    controller.update { state -> state.copy(wifiStage = "") }
                    // The retry starts again from byte 0 with resume off, and an UNKNOWN codec is
                    // replaced by codecHint.
                    controller.download(
                        request.copy(
                            channel = CardChannel.BLE,
                            codec = if (request.codec == AudioCodec.UNKNOWN) codecHint else request.codec,
                            offset = 0L,
                            fresh = true,
                        )
                    )
                } catch (error: CancellationException) {
                    // Only a timeout while this transfer is still current is reported as a connect
                    // timeout. Other cancellations, including a timeout after the transfer was
                    // superseded, are rethrown so that cancellation propagates.
                    if (error is TimeoutCancellationException && current()) {
                        controller.update { state -> state.copy(transfer = null, wifiStage = "") }
                        controller.reportError(
                            controller.text(R.string.card_connect_timeout, emptyArray()),
                            R.string.card_connect_timeout
                        )
                    } else throw error
                } catch (error: Exception) {
                    controller.update { state -> state.copy(transfer = null, wifiStage = "") }
                    // A null exception message is reported as an empty string.
                    controller.reportError(error.message.orEmpty(), R.string.card_file_transfer_failed)
                }
            }
            controller.fallbackJob = job
            // Returning here skips the generic failure path, so the transfer stays in state while
            // the retry runs.
            return
        }
        controller.update { state -> state.copy(transfer = null, wifiStage = "") }
        controller.reportError(message, R.string.card_file_transfer_failed)
    }

    override fun wifiStage(stage: String) {
        if (!current()) return
        controller.update { state -> state.copy(wifiStage = stage) }
    }

    override fun wifiClosed() {
        if (!current()) return
        controller.update { state -> state.copy(wifiStage = "") }
    }

    override fun complete(file: File, received: Long) {
        if (!current()) return
        // Clearing the transfer first makes current() false, so later callbacks for this id are
        // ignored while completeDownload runs.
        controller.update { state -> state.copy(transfer = null, wifiStage = "") }
        controller.scope.launch {
            DownloadComplete(
                sourceDevice, controller, this@CardManualTransferDownloadListener,
                owner, folder, request, file, codecHint, currentState, recordingTitle, received
            ).run()
        }
    }
}
