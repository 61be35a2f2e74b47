/*
 * Holds the recording card screen state and forwards user actions to the controllers for manual
 * transfer, firmware update and sync. Formatting shows a dialog while it sends the format command.
 * If the card cannot confirm the format, it is accepted only when the same device is still
 * connected and now returns no files. Firmware selection runs ota.select while holding
 * commandMutex.
 */
package cn.draridex.jiyi

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    private val gateway: RecordingCardGateway
    private val mutable: MutableStateFlow<CardUiState>
    val state: StateFlow<CardUiState>
    private var completedRecordings: CardRecordingImport
    /**
     * Keeps card commands from overlapping; selectFirmware holds it for the whole of ota.select.
     */
    private val commandMutex = Mutex()
    private val manualTransfer: CardManualTransferController
    private val ota: CardOtaController
    private var synchronizer: CardSyncController

    /**
     * Compares a requested value with the card's current info. For USB and SCREEN any non-zero
     * value means on, so USB with 2 matches when usbCopy is true. NOISE and SEGMENT do not match
     * while info is null, and other actions always match.
     */
    private fun matchesSetting(action: CardAction, value: Int): Boolean {
        val current = state.value.info
        return when (action) {
            CardAction.NOISE -> current?.noise == value
            CardAction.SEGMENT -> current?.segment == value
            CardAction.USB -> current?.usbCopy == (value != 0)
            CardAction.SCREEN -> current?.screenAlwaysOn == (value != 0)
            else -> true
        }
    }

    /**
     * Every failure, including cancellation, reaches the outer catch, which hides the dialog and
     * rethrows it.
     */
    private suspend fun formatStorage() {
        mutable.value = state.value.copy(formatDialog = true)
        try {
            // Taken before the command so the check below can tell whether a different device
            // connected during the format.
            val address = state.value.device?.address
            // An empty list after formatting proves a wipe only if a loaded, non-empty list was
            // there before.
            val delivered = state.value.filesLoaded && state.value.files.isNotEmpty()
            try {
                gateway.command(CardAction.FORMAT)
            } catch (unconfirmed: CardFormatUnconfirmed) {
                // Only the complete absence of files proves that the card actually formatted.
                val emptyVerified = delivered && state.value.connected &&
                    state.value.device?.address == address && try {
                        gateway.files().isEmpty()
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        false
                    }
                if (!emptyVerified) throw unconfirmed
            }
            mutable.value = state.value.copy(
                files = emptyList(),
                filesLoaded = true,
                message = text(R.string.card_operation_complete),
                messageRes = R.string.card_operation_complete,
            )
            // Tells the synchronizer that the device now holds no files, but only when an address
            // was known.
            address?.let { synchronizer.reconcileFiles(it, emptyList()) }
            // A failed info refresh is only logged, because the files were already wiped and
            // cleared.
            try {
                refreshInfo()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Diagnostics.event(
                    "card.format.refresh_failed",
                    error.javaClass.simpleName,
                    true,
                )
            }
        } catch (error: Throwable) {
            mutable.value = state.value.copy(formatDialog = false)
            throw error
        }
        mutable.value = state.value.copy(formatDialog = false)
    }

    private fun importCompletedRecordings() {
        // Does nothing when no device address is known.
        val address = state.value.device?.address ?: return
        synchronizer.recordingCompleted(completedRecordings.baseline(address))
    }

    fun download(request: CardDownload) = manualTransfer.download(request)

    fun pauseDownload() = manualTransfer.pauseDownload()

    fun resumeDownload() = manualTransfer.resumeDownload()

    fun abortDownload() = manualTransfer.abortDownload()

    fun loadLocal() = manualTransfer.loadLocal()

    fun retryDecode(file: File) = manualTransfer.retryDecode(file)

    fun startCapture() = manualTransfer.startCapture()

    fun stopCapture() = manualTransfer.stopCapture()

    fun selectFirmware(uri: Uri) {
        val current = state.value
        // Ignores the pick unless the card is idle, has no transfer and is not capturing.
        if (!current.idle || current.transfer != null || current.capturing) return
        mutable.value = current.copy(otaSelecting = true)
        viewModelScope.launch {
            try {
                commandMutex.withLock { ota.select(uri) }
            } finally {
                mutable.value = state.value.copy(otaSelecting = false)
            }
        }
    }

    fun dismissOtaFailure() = ota.dismissFailure()
}
