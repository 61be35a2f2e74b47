/*
 * Moves audio off a recording card: manual downloads through the gateway with pause, resume and
 * abort, a live capture stream, and re-decoding and listing of local files. All UI state belongs
 * to the caller and is read through state() and changed through update. transferId is raised on
 * each download and on abort, so a launched job that finds a different value does nothing. Gateway
 * downloads run while holding commandMutex, so they never overlap other work that takes the same
 * mutex. Realtime bytes reach the capture loop through stream, which startCapture opens and
 * stopCapture or close shuts.
 */
package cn.draridex.jiyi

import android.app.Application
import com.evmevel.sdk.AudioFormat
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CardManualTransferController(
    internal val app: Application,
    private val gateway: RecordingCardGateway,
    internal val scope: CoroutineScope,
    private val commandMutex: Mutex,
    internal val state: () -> CardUiState,
    internal val update: ((CardUiState) -> CardUiState) -> Unit,
    internal val completedRecordings: () -> CardRecordingImport,
    internal val refreshInfo: suspend () -> Unit,
    internal val saveAudioProfile: (String, CardAudioProfile) -> Unit,
    internal val text: (Int, Array<out Any?>) -> String,
    internal val reportError: (String, Int) -> Unit
) {
    /**
     * A download job compares its own id with this value before it runs, so any later download or
     * abort invalidates it.
     */
    internal var transferId = 0
    /**
     * This is non-null only while a capture is open, and onRealtime drops bytes when it is null.
     */
    internal var stream: Channel<ByteArray>? = null
    internal var fallbackJob: Job? = null

    fun onRealtime(bytes: ByteArray) {
        val channel = stream ?: return
        // A copy of the bytes is queued. trySend fails when the 64-slot buffer is full or the
        // channel is closed, and the stream is then closed with an overflow error so capture ends
        // rather than skipping chunks.
        if (channel.trySend(bytes.copyOf()).isFailure) {
            channel.close(IllegalStateException(text(R.string.card_stream_overflow, emptyArray())))
            stream = null
        }
    }

    fun download(request: CardDownload) {
        Diagnostics.event("card.transfer.requested")
        val recording = RecordingState.state.value
        if (recording.isRecording || recording.isPreparing) return reportError(text(R.string.audio_capture_busy, emptyArray()), 0)
        val current = state()
        val pending = current.transfer
        // A paused transfer resumes only when the device is not recording and the request equals
        // the stored one moved to the received offset. Any other transfer needs canDownload.
        if (pending?.paused == true) {
            if (!current.canCommand) return
            val device = current.info
            if (device == null || device.recording != 0 || request != pending.request.copy(offset = pending.received)) return
        } else if (!current.canDownload) return
        // Fresh transfers must start on an 88-byte boundary.
        if (request.offset < 0 || request.offset >= request.entry.bytes || request.fresh && request.offset % 88 != 0L || !validCardName(request.entry.name)) {
            // An offset equal to the entry size is rejected. For a fresh request, 176 passes and
            // 100 fails.
            reportError(text(R.string.card_invalid_offset, emptyArray()), 0)
            return
        }
        val id = ++transferId
        // The connected device's codec takes precedence over the one in the request.
        val codec = current.info?.codec ?: request.codec
        val source = current.device
        val sessionScope = source?.let { completedRecordings().title(it.address, recordingIdentity(request.entry)) }.orEmpty()
        val scope = AccountSession.scopedName(app, "recording-cards")
        val directory = File(app.filesDir, "recording-cards/$scope")
        // Progress starts at the requested offset, and earlier messages are cleared.
        update { it.copy(transfer = CardTransfer(request, request.offset), wifiStage = "", error = "") }
        val sink = CardManualTransferDownloadListener(this, id, request, codec, source, scope, directory, current, sessionScope)
        // The job may wait on the mutex. If an abort or a newer download happened in the meantime,
        // the id or transfer check skips it. Gateway errors are passed to the sink as an error.
        this.scope.launch { commandMutex.withLock { if (transferId == id && state().transfer != null) try { gateway.download(request.copy(format = AudioFormat.RAW), sink) } catch (cause: Exception) { sink.error(cause.message ?: text(R.string.card_operation_failed, emptyArray())) } } }
    }

    fun pauseDownload() {
        val pending = state().transfer ?: return
        // Only active, non-fresh BLE transfers that are not already paused or preparing can be
        // paused.
        if (pending.request.channel == CardChannel.BLE && !pending.request.fresh && !pending.paused && !pending.preparing) gateway.pauseDownload()
    }

    fun resumeDownload() {
        val pending = state().transfer ?: return
        // Setting offset to received produces exactly the request that download's paused-resume
        // check accepts.
        if (pending.paused) download(pending.request.copy(offset = pending.received))
    }

    fun abortDownload() {
        // Raising the id stops jobs that are still queued from starting.
        transferId += 1
        fallbackJob?.cancel()
        gateway.abortDownload()
        update { it.copy(wifiStage = "", transfer = null) }
    }

    fun loadLocal() {
        val scope = AccountSession.scopedName(app, "recording-cards")
        val directory = File(app.filesDir, "recording-cards/$scope")
        // Listing runs on the IO dispatcher, and the result is applied through update.
        this.scope.launch { update(LocalFilesUpdate(withContext(Dispatchers.IO) { LocalFileScan(directory).scan() })) }
    }

    fun retryDecode(file: File) {
        // A retry is refused while busy or while any transfer, paused or not, exists.
        if (!state().idle || state().transfer != null) return
        update(CardManualTransferControllerRetryDecode)
        scope.launch {
            try {
                withContext(Dispatchers.IO) { cardManualTransferControllerRetryDecode2Decode(file) }
                update(CardManualTransferControllerRetryDecode2Done(this@CardManualTransferController))
            } catch (cause: Exception) {
                reportError(text(R.string.card_codec_failed, arrayOf(cause.message.orEmpty())), 0)
            } finally {
                // Runs on success and failure alike, so the retry flag is always cleared and the
                // file list refreshed.
                update(CardManualTransferControllerRetryDecode2Reset)
                loadLocal()
            }
        }
    }

    fun startCapture() {
        val current = state()
        if (!current.canCommand || current.capturing || current.transfer != null) return
        val recording = RecordingState.state.value
        if (recording.isRecording || recording.isPreparing) return reportError(text(R.string.audio_capture_busy, emptyArray()), 0)
        val scope = AccountSession.scopedName(app, "recording-cards")
        val file = File(app.filesDir, "recording-cards/$scope/live-${System.currentTimeMillis()}.raw")
        // The 64-chunk capacity is the limit past which onRealtime treats input as overflow.
        val channel = Channel<ByteArray>(64)
        stream = channel
        update(CardManualTransferControllerStartCapture)
        this.scope.launch { runCaptureSession(file, channel) }
    }

    // Waits until the card has left its Wi-Fi hotspot and the Bluetooth link is back.
    suspend fun awaitWifiConnection() {
        while (state().wifiConnected || !state().connected) delay(500)
    }

    fun stopCapture() { stream?.close(); stream = null }
    /**
     * Unlike stopCapture, this also cancels fallbackJob.
     */
    fun close() { stream?.close(); stream = null; fallbackJob?.cancel() }
}
