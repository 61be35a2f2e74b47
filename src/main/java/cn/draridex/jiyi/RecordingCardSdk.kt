/*
 * Wraps the recording-card SDK behind the RecordingCardGateway interface and turns its callback
 * APIs into suspend functions and plain handler properties. The constructor registers the
 * listeners for protocol, settings, Wi-Fi link and connection events. Those listeners either
 * forward to the public `on…` handlers or fill the cached device settings that `info()` later
 * reads. `command` checks reply status bytes and runs FORMAT as an awaited handshake through
 * `formatReply`. Downloads pick BLE or Wi-Fi and undo the process network binding when they
 * finish. `close()` stops everything and resets the handlers to no-ops.
 */
package cn.draridex.jiyi

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.evmevel.sdk.EvmeVelCallbacks
import com.evmevel.sdk.EvmeVelDeviceInfo
import com.evmevel.sdk.EvmeVelError
import com.evmevel.sdk.EvmeVelFileInfo
import com.evmevel.sdk.EvmeVelSdk
import com.evmevel.sdk.EvmeVelSdkConfig
import com.evmevel.sdk.DeviceMode
import com.evmevel.sdk.DownloadOptions
import com.evmevel.sdk.RecordingCardDisplayLanguage
import com.evmevel.sdk.RecordingCardProtocol
import com.evmevel.sdk.RecordingCardProtocol.RecordingCommand
import com.evmevel.sdk.RecordingCardSettingsProtocol
import com.evmevel.sdk.SdkBleClient
import com.evmevel.sdk.SdkWifiLinkState
import com.evmevel.sdk.SdkWifiTransfer

import java.io.File
import java.io.RandomAccessFile

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

class RecordingCardSdk(private val context: Context) : RecordingCardGateway {
    companion object {
        /**
         * Holds the process-wide instance; only the context from the first `get` call is kept.
         */
        private var shared: RecordingCardSdk? = null
        fun get(context: Context): RecordingCardSdk = shared ?: RecordingCardSdk(context).also { shared = it }
    }

    /**
     * Realtime frames go to whatever `onRealtime` holds when each frame arrives, so callers can
     * reassign the handler after construction.
     */
    private val sdk = EvmeVelSdk.init(
        context.applicationContext,
        RecordingCardProtocol.configure(EvmeVelSdkConfig.Builder())
            .scanNamePrefix(null)
            .deviceMode(DeviceMode.AUTO)
            .logLevel(2)
            .realtimeListener { frame: ByteArray -> onRealtime(frame) }
            .build(),
    )

    /**
     * Settings that arrive through the settings listener; `info()` clears them and then reads
     * whatever the card has reported before its device-info reply.
     */
    private var screenAlwaysOn: Boolean? = null
    private var recordingMode: Int? = null
    private var algorithmLib: Int? = null
    private var audioHeaderFormat: Int? = null
    /**
     * Non-null only while a FORMAT command is waiting for the card's confirmation.
     */
    private var formatReply: CompletableDeferred<Boolean>? = null

    override var onFound: (CardDevice) -> Unit = {}
    override var onConnected: () -> Unit = {}
    override var onDisconnected: (Int) -> Unit = {}
    override var onRealtime: (ByteArray) -> Unit = {}
    override var onRecordingCommand: (CardAction, Long) -> Unit = { _, _ -> }
    override var onBookmark: (Long) -> Unit = {}
    override var onScanError: (String) -> Unit = {}
    /**
     * Assigning a handler calls it at once with the current Wi-Fi link state, so a new subscriber
     * never waits for the next change.
     */
    override var onWifiConnectionChanged: (Boolean) -> Unit = {}
        set(handler) {
            field = handler
            handler(SdkWifiLinkState.get().isConnected())
        }

    private val main = Handler(Looper.getMainLooper())
    /**
     * The lambdas read `onFound` and `onScanError` at call time, so handlers assigned later still
     * receive scan results.
     */
    private val discovery = RecordingCardDiscovery(context, { onFound(it) }, { onScanError(it) })

    init {
        RecordingCardSettingsProtocol.setListener(object : RecordingCardSettingsProtocol.Listener {
            override fun onScreenAlwaysOn(enabled: Boolean?) {
                screenAlwaysOn = enabled
            }

            override fun onDeviceCapabilities(recordingMode: Int?, algorithmLibrary: Int?, audioHeaderFormat: Int?) {
                this@RecordingCardSdk.recordingMode = recordingMode
                this@RecordingCardSdk.algorithmLib = algorithmLibrary
                this@RecordingCardSdk.audioHeaderFormat = audioHeaderFormat
            }

            // A format reply that arrives when no FORMAT is pending is dropped.
            override fun onFormatReply(accepted: Boolean) {
                formatReply?.complete(accepted)
            }
        })
        RecordingCardProtocol.setBookmarkListener { timeSec -> onBookmark(timeSec) }
        RecordingCardProtocol.setRecordingCommandListener { command, timeSec ->
            val action = when (command) {
                RecordingCommand.START -> CardAction.START
                RecordingCommand.PAUSE -> CardAction.PAUSE
                RecordingCommand.RESUME -> CardAction.RESUME
                RecordingCommand.STOP -> CardAction.STOP
            }
            onRecordingCommand(action, timeSec)
        }
        // The link-state event is re-posted to the main thread and reports the state read at that
        // moment, not a value carried by the event.
        SdkWifiLinkState.get().setListener {
            main.post { onWifiConnectionChanged(SdkWifiLinkState.get().isConnected()) }
        }
        sdk.setConnectionListener(object : EvmeVelCallbacks.ConnectionListener {
            override fun onConnected() {
                this@RecordingCardSdk.onConnected()
            }

            override fun onDisconnected(status: Int) {
                this@RecordingCardSdk.onDisconnected(status)
            }
        })
    }

    // --- Plain SDK delegations ---
    override fun startScan(): Boolean = discovery.start()
    /**
     * Scanning runs through the discovery helper; `close()` also stops the SDK's own scan.
     */
    override fun stopScan() = discovery.stop()
    override fun connect(address: String) { sdk.connect(address) }
    override fun disconnect() = sdk.disconnect()
    /**
     * Returns whatever binding data the BLE client has for this address, or null.
     */
    override fun takeInitialBinding(address: String): ByteArray? = SdkBleClient.takeInitialBinding(address)

    // --- Binding probe on a separate BLE client ---
    override suspend fun probeBinding(address: String): ByteArray? = suspendCancellableCoroutine { cont ->
        val client = SdkBleClient(context, RecordingCardProtocol.configure(EvmeVelSdkConfig.Builder()).deviceMode(DeviceMode.AUTO).build())
        client.setConnectionListener(object : EvmeVelCallbacks.ConnectionListener {
            override fun onConnected() {}
            // A disconnect before any probe result ends the wait with null; the `isActive` check
            // stops a second resume if the result already arrived.
            override fun onDisconnected(status: Int) {
                client.close()
                if (cont.isActive) cont.resume(null)
            }
        })
        // Cancelling the caller also closes the probe client, so it does not stay connected.
        cont.invokeOnCancellation { client.close() }
        // The first of probe result, disconnect or cancellation decides the returned value.
        client.probeBinding(address) { code -> if (cont.isActive) cont.resume(code) }
    }

    // --- Actions ---
    override suspend fun readConnectedRssi(address: String): Int? = suspendCancellableCoroutine { cont ->
        SdkBleClient.readConnectedRssi(address) { rssi -> if (cont.isActive) cont.resume(rssi) }
    }

    override suspend fun info(): CardInfo = suspendCancellableCoroutine { cont ->
        screenAlwaysOn = null; recordingMode = null; algorithmLib = null; audioHeaderFormat = null
        sdk.getDeviceInfo(object : EvmeVelCallbacks.DeviceInfoCallback {
            override fun onResult(info: EvmeVelDeviceInfo) {
                if (cont.isActive) cont.resume(CardInfo(
                    model = info.model.orEmpty(), version = info.version.orEmpty(),
                    battery = info.batteryPercent, charging = info.charging,
                    totalMb = info.totalMb, freeMb = info.freeMb,
                    recording = info.recState, codec = sdk.deviceAudioCodec(),
                    noise = info.noiseLevel, segment = info.segmentMinutes,
                    usbCopy = info.usbCopy, screenAlwaysOn = screenAlwaysOn, supportsWifi = info.hasWifi(),
                    recordingMode = recordingMode, algorithmLib = algorithmLib, audioHeaderFormat = audioHeaderFormat,
                ))
            }

            override fun onError(code: EvmeVelError, message: String) {
                // SDK errors become an IllegalStateException whose text is "code: message".
                if (cont.isActive) cont.resumeWithException(IllegalStateException("$code: $message"))
            }
        })
    }

    override suspend fun files(): List<CardFile> = suspendCancellableCoroutine { cont ->
        sdk.getFileList(object : EvmeVelCallbacks.FileListCallback {
            override fun onResult(files: List<EvmeVelFileInfo>) {
                // Only the name and size of each entry are kept.
                if (cont.isActive) cont.resume(files.map { CardFile(name = it.name, bytes = it.bytes, type = it.type) })
            }

            override fun onError(code: EvmeVelError, message: String) {
                if (cont.isActive) cont.resumeWithException(IllegalStateException("$code: $message"))
            }
        })
    }

    override suspend fun readDisplayLanguage(): Int? = suspendCancellableCoroutine { cont ->
        RecordingCardDisplayLanguage.read(sdk, object : EvmeVelCallbacks.CommandCallback {
            override fun onSuccess(data: ByteArray) {
                if (cont.isActive) cont.resume(RecordingCardDisplayLanguage.readback(data))
            }

            override fun onError(code: EvmeVelError, message: String) {
                // A failed read yields null instead of throwing, so callers treat "unknown
                // language" and "error" the same way.
                if (cont.isActive) cont.resume(null)
            }
        })
    }

    override suspend fun command(action: CardAction, value: Int, name: String, uid: ByteArray): ByteArray {
        // DELETE needs a name that passes `validCardName`; other actions ignore `name`.
        if (action == CardAction.DELETE) require(validCardName(name))
        if (action == CardAction.FORMAT) {
            // FORMAT needs a live connection because the confirmation comes back over it.
            check(sdk.isConnected())
            // The card confirms FORMAT asynchronously through the settings listener.
            val reply = CompletableDeferred<Boolean>()
            // Only one FORMAT may be pending; a second concurrent call fails here before it sends
            // anything.
            check(formatReply == null)
            formatReply = reply
            try {
                sdk.formatDevice(null)
                // Waits up to 60 seconds; a timeout gives null and throws CardFormatUnconfirmed,
                // while an explicit refusal fails the `check` below.
                val accepted = withTimeoutOrNull(60_000) { reply.await() }
                if (accepted == null) throw CardFormatUnconfirmed()
                check(accepted) { "Device rejected FORMAT" }
                return byteArrayOf(0)
            } finally {
                // Always cleared, even after a timeout or an exception, so a later FORMAT can
                // start.
                formatReply = null
            }
        }
        if (action == CardAction.NOISE) {
            // Values outside 0..16 throw IllegalArgumentException before anything reaches the
            // card.
            require(value in 0..16)
            check(sdk.setNoiseLevel(value)) { "NOISE command rejected" }
            return byteArrayOf()
        }
        if (action == CardAction.PHONE_TYPE) {
            // Fire-and-forget: these actions return an empty array without waiting for a reply.
            sdk.sendPhoneType(false)
            return byteArrayOf()
        }
        if (action == CardAction.UNBIND) {
            sdk.unbind()
            return byteArrayOf()
        }
        return suspendCancellableCoroutine { cont ->
            val callback = object : EvmeVelCallbacks.CommandCallback {
                override fun onSuccess(data: ByteArray) {
                    Log.d("RecordingCard", "reply $action bytes=${data.size}" +
                        if (action in setOf(CardAction.SN, CardAction.BIND_INFO)) ""
                        else " status=${data.firstOrNull()?.toInt()}")
                    // SN, BIND_INFO and RECORD_INFO replies carry data rather than a leading
                    // status byte, so they skip the status check.
                    val statusFree = action in setOf(CardAction.SN, CardAction.BIND_INFO, CardAction.RECORD_INFO)
                    // LANGUAGE is judged by `RecordingCardDisplayLanguage.accepted`; other status
                    // actions need a first byte of 0. For example, START answered with [1] or with
                    // an empty array counts as a rejection.
                    if (action == CardAction.LANGUAGE && !RecordingCardDisplayLanguage.accepted(data) ||
                        action != CardAction.LANGUAGE && !statusFree && (data.isEmpty() || data[0].toInt() != 0)
                    ) {
                        // A rejection goes through `onError`, so the caller gets the same
                        // IllegalStateException as for a transport error.
                        onError(EvmeVelError.INVALID_ARGUMENT, "Device rejected $action")
                        return
                    }
                    if (cont.isActive) cont.resume(data)
                }

                override fun onError(code: EvmeVelError, message: String) {
                    Log.w("RecordingCard", "command $action failed: $code")
                    if (cont.isActive) cont.resumeWithException(IllegalStateException("$code: $message"))
                }
            }
            // Switch settings send `value != 0`, so any non-zero value means on; SEGMENT and
            // LANGUAGE pass `value` unchanged.
            when (action) {
                CardAction.SN -> sdk.getSn(callback)
                CardAction.BIND_INFO -> sdk.getBindInfo(callback)
                CardAction.BIND -> sdk.bind(uid, callback)
                // Passes null for the time argument instead of a caller-supplied value.
                CardAction.TIME -> sdk.setTime(null, callback)
                CardAction.START -> sdk.startRecord(callback)
                CardAction.STOP -> sdk.stopRecord(callback)
                CardAction.PAUSE -> sdk.pauseRecord(callback)
                CardAction.RESUME -> sdk.resumeRecord(callback)
                CardAction.RECORD_INFO -> sdk.getRecordInfo(callback)
                CardAction.SEGMENT -> sdk.setSegmentMinutes(value, callback)
                CardAction.LED -> sdk.setIndicatorLight(value != 0, callback)
                CardAction.USB -> sdk.setUsbCopy(value != 0, callback)
                CardAction.VOICE -> sdk.setVoiceControl(value != 0, callback)
                CardAction.SCREEN -> sdk.setScreenAlwaysOn(value != 0, callback)
                CardAction.LANGUAGE -> RecordingCardDisplayLanguage.set(sdk, value, callback)
                CardAction.DELETE -> sdk.deleteFile(name, callback)
                CardAction.RESET -> sdk.factoryReset(callback)
                else -> error("Handled above")
            }
        }
    }

    override fun download(request: CardDownload, listener: CardTransferListener) {
        require(validCardName(request.entry.name))
        // AUTO counts as Wi-Fi when the file is at least 61,440 bytes. For example, 61,440 bytes
        // sets the flag and 61,439 does not. The flag only decides `expectFile` and the network
        // restore; the `when` below still chooses the SDK call by channel.
        val useWifi = request.channel == CardChannel.WIFI ||
            request.channel == CardChannel.AUTO && request.entry.bytes >= 60 * 1024
        // Registers the expected name and size with the Wi-Fi receiver before the transfer starts.
        if (useWifi) SdkWifiTransfer.expectFile(request.entry.name, request.entry.bytes)
        val options = DownloadOptions.Builder()
            .audioFormat(request.format).sourceCodec(request.codec).pcmSampleRate(request.sampleRate)
            .sourceFrameDurationUs(request.frameUs).sourceFrameBytes(request.frameBytes)
            .seekMode(if (request.fresh) DownloadOptions.SeekMode.FRESH else DownloadOptions.SeekMode.RESUME)
            .build()

        // After a Wi-Fi transfer, release the process network binding and re-announce the BLE link.
        fun restoreNetwork() {
            if (useWifi) {
                // Clears the process-wide network binding so traffic stops being routed over the
                // card's Wi-Fi network.
                context.getSystemService(ConnectivityManager::class.java)?.bindProcessToNetwork(null)
                // Calls `onConnected` again so listeners know the BLE link is still up after the
                // Wi-Fi session.
                if (sdk.isConnected()) onConnected()
            }
        }

        val dl = object : EvmeVelCallbacks.DownloadListener {
            override fun onStarted(fileName: String, totalBytes: Long) {
                listener.started(totalBytes)
            }

            override fun onProgress(received: Long, total: Long) {
                listener.progress(received, total)
            }

            override fun onComplete(file: File, totalBytes: Long) {
                // The network is restored before the listener runs, on both success and error.
                restoreNetwork()
                listener.complete(file, totalBytes)
            }

            override fun onError(code: EvmeVelError, message: String) {
                restoreNetwork()
                listener.error("$code: $message")
            }

            override fun onPaused(receivedBytes: Long) {
                listener.paused(receivedBytes)
            }
        }
        val wifi = object : EvmeVelCallbacks.WifiSessionListener {
            override fun onStage(message: String) {
                listener.wifiStage(message)
            }

            override fun onBleTemporarilyClosed() {
                listener.wifiClosed()
            }

            // The download listener receives the same failure, so nothing more is reported here.
            override fun onError(code: EvmeVelError, message: String) = Unit
        }
        when (request.channel) {
            CardChannel.BLE -> sdk.downloadViaBle(request.entry.name, request.offset, options, dl)
            CardChannel.WIFI -> sdk.downloadViaWifi(request.entry.name, request.offset, options, dl, wifi)
            CardChannel.AUTO -> sdk.downloadAuto(request.entry.name, request.entry.bytes, request.offset, options, dl, wifi)
        }
    }

    override fun pauseDownload() {
        // An active Wi-Fi download is paused first; only when there is none is the BLE pause sent.
        if (!SdkWifiTransfer.pauseActiveDownload()) sdk.pauseDownload()
    }

    override fun abortDownload() = sdk.abortDownload()

    override fun partialFile(entry: CardFile): File {
        require(validCardName(entry.name))
        // The partial file lives under the app's external files directory as
        // "evmevel_downloads/<name>.opus".
        return File(context.applicationContext.getExternalFilesDir(null), "evmevel_downloads/${entry.name}.opus")
    }

    // Rebuilds the partial download file from the usable prefix of the checkpoint.
    override fun restorePartial(entry: CardFile, checkpoint: File): Long {
        // The name is checked inside `partialFile`, so an invalid entry throws before any file is
        // touched.
        val target = partialFile(entry)
        target.parentFile?.mkdirs()
        // If the checkpoint is missing, the size is 0 and the target ends up empty; otherwise only
        // the length that `cardCheckpointLength` accepts is copied.
        val size = if (checkpoint.isFile) cardCheckpointLength(checkpoint, entry.bytes) else 0L
        RandomAccessFile(target, "rw").use { output ->
            output.setLength(0)
            if (size > 0) checkpoint.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                var left = size
                while (left > 0) {
                    // Each read is capped at the bytes still wanted. For example, a 100,000-byte
                    // prefix is copied as 65,536 bytes and then 34,464 bytes.
                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    // A checkpoint shorter than the computed size ends the copy with an
                    // IllegalStateException.
                    if (read <= 0) error("Check failed.")
                    output.write(buffer, 0, read)
                    left -= read
                }
            }
            // Flushes to disk before returning, so the offset the caller resumes from matches what
            // is stored.
            output.fd.sync()
        }
        return size
    }

    override fun close() {
        // Stops scanning, cancels any download and disconnects, in that order.
        discovery.stop(); sdk.stopScan(); sdk.abortDownload(); sdk.disconnect()
        onFound = {}; onConnected = {}; onDisconnected = {}
        // Resetting the Wi-Fi handler goes through its setter, so the new no-op handler is invoked
        // once.
        onRealtime = {}; onWifiConnectionChanged = {}
        onRecordingCommand = { _, _ -> }; onBookmark = {}
    }

}
