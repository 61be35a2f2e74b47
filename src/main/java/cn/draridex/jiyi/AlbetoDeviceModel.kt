/*
 * Keeps the state for finding, pairing, controlling and downloading from a Bluetooth recorder, and
 * exposes it as one AlbetoState flow that every action and SDK callback replaces through copy().
 * Commands go out through static PlaudDeviceAgent calls, and replies come back through the
 * listener, which mostly hops onto viewModelScope before it touches state; each waiting command
 * arms a timeout job that the matching reply cancels. The call order is configure to store
 * credentials, then scan (which initializes the SDK) to fill hits, then connect, then a bind reply
 * that marks the device connected and refreshes it. A file-list reply then starts automatic import
 * of new recordings through download. The generation and transferId counters let stale bind and
 * export callbacks be dropped, and an account check disconnects when the scoped account has
 * changed since the SDK was set up.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.tinnotech.penblesdk.entity.BleDevice
import com.tinnotech.penblesdk.entity.BleFile
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import sdk.NiceBuildSdk
import sdk.PlaudDeviceAgent
import sdk.PlaudDeviceAgentListener
import sdk.audio.AudioExportFormat
import sdk.audio.AudioExporter
import kotlin.io.walkTopDown

@Suppress("TooManyFunctions")
class AlbetoDeviceModel(application: Application) : AndroidViewModel(application) {
    private val credentials = AlbetoCredentials(application)
    private val completedRecordings = CardRecordingImport(application)
    /**
     * Paired devices are stored here as a JSON array of {sn, name} objects under the "paired" key.
     */
    private val prefs = application.getSharedPreferences("albeto-devices", Context.MODE_PRIVATE)
    /**
     * Root for downloaded audio; loadLocal lists every file beneath it, including the per-export
     * subdirectories.
     */
    private val directory = File(application.filesDir, "albeto").apply { mkdirs() }
    private val mutable = MutableStateFlow(AlbetoState(credentials.read() != null))
    val state = mutable.asStateFlow()
    val domain get() = credentials.domain
    /**
     * initialized and sdkAccount record that the SDK was set up and for which scoped account name;
     * refresh, record, download and bound disconnect when the current name differs.
     */
    private var initialized = false
    private var sdkAccount = ""
    private var scanTimeout: Job? = null
    /**
     * One job serves both the 60-second connect wait and the 20-second command wait, so arming
     * either cancels the other.
     */
    private var timeout: Job? = null
    private var transferTimeout: Job? = null
    /**
     * Keyed by serial, so a device seen again replaces its earlier entry; connect only accepts
     * devices held here.
     */
    private val hits = mutableMapOf<String, BleDevice>()
    /**
     * Sessions whose stop reported a non-empty file; importCompletedRecording downloads these even
     * when they are not recorded as pending.
     */
    private val completedSessions = mutableSetOf<Long>()
    // Bumped on every connect and disconnect so late bind results can be ignored.
    private var generation = 0L
    // Identifies the current export; callbacks of older exports are ignored.
    private var transferId = 0L
    /**
     * The call timeout bounds each whole call at 20 seconds; onCleared cancels the client's queued
     * and running calls.
     */
    private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build()

    init {
        // Any parse failure yields an empty list, and entries whose serial fails supportedAlbeto
        // are dropped.
        val saved = runCatching {
            val array = JSONArray(prefs.getString("paired", "[]"))
            (0 until array.length()).map { array.getJSONObject(it) }
                .map { AlbetoDevice(it.getString("sn"), it.getString("name")) }
                .filter { supportedAlbeto(it.sn) }
        }.getOrDefault(emptyList())
        mutable.value = state.value.copy(saved = saved)
        loadLocal()
    }

    private fun text(id: Int) = getApplication<Application>().getString(id)

    /**
     * Callbacks may arrive off the main thread; launching on viewModelScope serializes state
     * changes on its main dispatcher, and update does the same for the power, charging and storage
     * callbacks.
     */
    private val listener = object : PlaudDeviceAgentListener {
        override fun bleScanResult(devices: List<BleDevice>) {
            viewModelScope.launch {
                devices.filter { supportedAlbeto(it.getSnCode()) }.forEach { hits[it.getSnCode()] = it }
                update { copy(scanned = hits.values.map { AlbetoDevice(it.getSnCode(), it.getDeviceName()) }) }
            }
        }

        override fun bleScanOverTime() {
            viewModelScope.launch {
                stopScan()
            }
        }

        // State 0 counts as link loss only once connected; a drop while connecting is left to the
        // connect timeout or the bind result.
        override fun bleConnectState(state: Int) {
            viewModelScope.launch {
                if (state == 0 && this@AlbetoDeviceModel.state.value.connected) disconnect()
            }
        }

        override fun bleBind(sn: String?, status: Int, protVersion: Int, timezone: Int) {
            viewModelScope.launch {
                bound(sn, status)
            }
        }

        override fun blePowerChange(power: Int, oldPower: Int) {
            update { copy(battery = power) }
        }

        override fun bleChargingState(isCharging: Boolean, level: Int) {
            update { copy(battery = level, charging = isCharging) }
        }

        override fun bleStorage(total: Long, free: Long, duration: Long) {
            update { copy(storageTotal = total, storageFree = free) }
        }

        // This reply ends the command wait started by refresh; negative sizes are clamped to 0 and
        // files are sorted by session, highest first, before import runs.
        override fun bleFileList(files: List<BleFile>) {
            viewModelScope.launch {
                timeout?.cancel()
                mutable.value = state.value.copy(
                    files = files.map { AlbetoRecording(it.sessionId.toLong(), it.fileSize.coerceAtLeast(0), it.updateStamp) }.sortedByDescending { it.session },
                    busy = false
                )
                importCompletedRecording()
            }
        }

        override fun bleRecordStateRefreshed(isRecording: Boolean, sessionId: Long) {
            viewModelScope.launch {
                update { copy(recording = isRecording, busy = false) }
            }
        }

        // Status 0 means the recording started; any other status clears busy and shows the generic
        // failure.
        override fun bleRecordStart(sessionId: Long, start: Long, status: Int, scene: Int, startTime: Long, reason: Int) {
            viewModelScope.launch {
                timeout?.cancel()
                if (status == 0) {
                    mutable.value = state.value.copy(recording = true, busy = false, error = "")
                } else {
                    mutable.value = state.value.copy(busy = false)
                    error(text(R.string.albeto_operation_failed))
                }
            }
        }

        // Only a stop that reports an existing non-empty file marks the session, and the refresh
        // that follows leads to a file list that imports it.
        override fun bleRecordStop(sessionId: Long, reason: Int, fileExist: Boolean, fileSize: Long) {
            viewModelScope.launch {
                timeout?.cancel()
                mutable.value = state.value.copy(recording = false, busy = false)
                if (fileExist && fileSize > 0) {
                    completedSessions.add(sessionId)
                    refresh()
                }
            }
        }
    }

    /**
     * An empty string means no error, which is how clearError and the success paths reset it.
     */
    fun error(message: String) {
        mutable.value = state.value.copy(error = message)
    }

    fun clearError() = error("")

    /**
     * Refused while any connection, download or command is active; the token comes from the
     * "albeto_token" key of the account session and is passed to configure with the domain already
     * stored.
     */
    fun authorize() {
        if (state.value.connected || state.value.connecting || state.value.downloading != null || state.value.busy) return
        val application = getApplication<Application>()
        val session = AccountSession.read(application) ?: run {
            error(text(R.string.albeto_login_required)); return
        }
        mutable.value = state.value.copy(busy = true, error = "")
        viewModelScope.launch {
            mutable.value = state.value.copy(busy = false)
            val token = session.optString("albeto_token")
            if (token.isBlank()) error(text(R.string.albeto_login_required)) else configure(token, credentials.domain)
        }
    }

    /**
     * The block is applied when the coroutine runs, against the state current at that time, so
     * callers return before the change lands.
     */
    private fun update(block: AlbetoState.() -> AlbetoState) {
        viewModelScope.launch { mutable.value = mutable.value.block() }
    }

    /**
     * Any Exception is turned into the generic failure message, and state changes made before the
     * throw are kept.
     */
    private fun attempt(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            error(text(R.string.albeto_operation_failed))
        }
    }

    fun configure(token: String, domain: String) {
        if (state.value.connected || state.value.connecting || state.value.downloading != null) return
        // The trimmed token is both validated and saved; the domain must be one of albetoDomains.
        if (!validAlbetoToken(token.trim()) || domain !in albetoDomains) {
            error(text(R.string.albeto_invalid_token))
            return
        }
        attempt {
            stopScan()
            credentials.save(token.trim(), domain)
            // Clearing this makes the next initialize run the SDK setup again with the new token
            // and domain.
            initialized = false
            mutable.value = state.value.copy(credentialsReady = true, scanned = emptyList(), error = "")
        }
    }

    fun clearCredentials() {
        // Blocked during a download or an active recording; a recording state of null or false is
        // allowed.
        if (state.value.downloading != null || state.value.recording == true) return
        disconnect()
        attempt {
            credentials.clear()
            initialized = false
            mutable.value = state.value.copy(credentialsReady = false)
        }
    }

    /**
     * Returns false with a setup hint when no credentials are stored. If any SDK call throws,
     * initialized stays false, so the next call retries the whole setup.
     */
    private fun initialize(): Boolean {
        val account = AccountSession.scopedName(getApplication(), "albeto")
        if (initialized && sdkAccount != account) {
            disconnect()
            initialized = false
        }
        if (initialized) return true
        val token = credentials.read() ?: run {
            error(text(R.string.albeto_setup_hint)); return false
        }
        return try {
            NiceBuildSdk.getPartnerApiManager().updateBaseUrl("https://${credentials.domain}")
            PlaudDeviceAgent.setListener(listener)
            PlaudDeviceAgent.initSDK(getApplication(), token, credentials.domain)
            PlaudDeviceAgent.setBleLogLevel(5)
            initialized = true
            sdkAccount = account
            true
        } catch (e: Exception) {
            error(text(R.string.albeto_operation_failed))
            false
        }
    }

    fun scan() {
        // initialize comes last in the condition, so it only runs when no connection exists or is
        // in progress.
        if (state.value.connected || state.value.connecting || !initialize()) return
        // Cleared so devices from an earlier scan cannot be connected without being seen again.
        hits.clear()
        mutable.value = state.value.copy(scanning = true, scanned = emptyList(), error = "")
        try {
            PlaudDeviceAgent.startScan()
        } catch (e: Exception) {
            mutable.value = state.value.copy(scanning = false, error = text(R.string.albeto_operation_failed))
            return
        }
        scanTimeout?.cancel()
        // Stops the scan after 15 seconds unless bleScanOverTime or stopScan has already done so.
        scanTimeout = viewModelScope.launch { delay(15_000); stopScan() }
    }

    fun stopScan() {
        scanTimeout?.cancel()
        // The SDK is only called once initialized, but the scanning flag is always cleared.
        if (initialized) attempt { PlaudDeviceAgent.stopScan() }
        mutable.value = state.value.copy(scanning = false)
    }

    fun connect(device: AlbetoDevice) {
        if (state.value.connected || state.value.connecting || state.value.downloading != null) return
        val sdkDevice = hits[device.sn] ?: run { error(text(R.string.albeto_scan_first)); return }
        stopScan()
        // Bumped so a bind reply from an earlier attempt fails the generation check in bound.
        generation += 1
        mutable.value = state.value.copy(
            connecting = true,
            connected = false,
            device = device,
            battery = null,
            storageTotal = null,
            storageFree = null,
            version = "",
            recording = null,
            files = emptyList(),
            error = ""
        )
        timeout?.cancel()
        // Only acts if still connecting; a successful bind cancels it, and awaitOperation replaces
        // it.
        timeout = viewModelScope.launch {
            delay(60_000)
            if (state.value.connecting) {
                disconnect()
                error(text(R.string.albeto_connect_timeout))
            }
        }
        try {
            PlaudDeviceAgent.connectBleDevice(sdkDevice)
        } catch (e: Exception) {
            disconnect()
            error(text(R.string.albeto_operation_failed))
        }
    }

    /**
     * Bumping generation and transferId makes pending bind and export callbacks ignore themselves.
     * The device and saved list are kept, and the error is left as is, so callers can set one
     * afterwards.
     */
    fun disconnect() {
        generation += 1
        completedSessions.clear()
        transferId += 1
        timeout?.cancel()
        transferTimeout?.cancel()
        stopScan()
        if (initialized) attempt { PlaudDeviceAgent.disconnectCurrentDevice() }
        mutable.value = state.value.copy(
            connecting = false,
            connected = false,
            battery = null,
            storageTotal = null,
            storageFree = null,
            recording = null,
            files = emptyList(),
            busy = false,
            downloading = null
        )
    }

    private fun saveDevice(device: AlbetoDevice) {
        // Deduplicates by serial, moves the device to the end and keeps the last 20; with 20
        // saved, a new serial drops the first entry, while a known serial is only moved and the
        // count stays 20.
        val next = (state.value.saved.filterNot { it.sn == device.sn } + device).takeLast(20)
        prefs.edit().putString("paired", JSONArray().apply {
            next.forEach { put(JSONObject().put("sn", it.sn).put("name", it.name)) }
        }.toString()).apply()
        mutable.value = state.value.copy(saved = next)
    }

    fun forget(device: AlbetoDevice) {
        // Only removes the entry; a connection to that device is left open.
        val next = state.value.saved.filterNot { it.sn == device.sn }
        prefs.edit().putString("paired", JSONArray().apply {
            next.forEach { put(JSONObject().put("sn", it.sn).put("name", it.name)) }
        }.toString()).apply()
        mutable.value = state.value.copy(saved = next)
    }

    /**
     * Only bleFileList, bleRecordStart and bleRecordStop cancel this wait; if none arrives within
     * 20 seconds, busy is cleared and a timeout error is shown.
     */
    private fun awaitOperation() {
        timeout?.cancel()
        mutable.value = state.value.copy(busy = true, error = "")
        timeout = viewModelScope.launch {
            delay(20_000)
            mutable.value = state.value.copy(busy = false, error = text(R.string.albeto_response_timeout))
        }
    }

    fun refresh() {
        if (sdkAccount != AccountSession.scopedName(getApplication(), "albeto")) {
            disconnect()
            return
        }
        // canCommand is an AlbetoState property and decides whether commands may be sent now.
        if (!state.value.canCommand) return
        awaitOperation()
        attempt {
            // The version is read directly, while the calls after it only send requests whose
            // answers come through the listener; if one throws, the ones after it are skipped.
            mutable.value = state.value.copy(version = PlaudDeviceAgent.getConnectedDeviceVersion().orEmpty())
            PlaudDeviceAgent.getChargingState()
            PlaudDeviceAgent.getStorage()
            PlaudDeviceAgent.refreshRecordState()
            PlaudDeviceAgent.getFileList()
        }
    }

    fun record(start: Boolean) {
        if (sdkAccount != AccountSession.scopedName(getApplication(), "albeto")) {
            disconnect()
            return
        }
        // Ignored while the recording state is unknown (null) or already equals the requested
        // state.
        if (!state.value.canCommand || state.value.recording == null || state.value.recording == start) return
        if (start) {
            state.value.device?.let { device ->
                // Remember the files already on the card so only the new recording is imported.
                completedRecordings.begin(device.sn, state.value.files.map { "${it.session}:${it.bytes}" }, recording = true)
            }
        }
        awaitOperation()
        attempt { if (start) PlaudDeviceAgent.startRecord() else PlaudDeviceAgent.stopRecord() }
    }

    fun loadLocal() {
        // Walks the tree recursively and lists files newest-modified first.
        val files = directory.walkTopDown().filter { it.isFile }.sortedByDescending { it.lastModified() }.toList()
        mutable.value = state.value.copy(artifacts = files)
    }

    /**
     * Watchdog for one export id: after 90 seconds it bumps transferId so late callbacks are
     * ignored, cancels the export and reports a timeout.
     */
    private fun watchTransfer(id: Long) {
        transferTimeout?.cancel()
        transferTimeout = viewModelScope.launch {
            delay(90_000)
            if (transferId == id && state.value.downloading != null) {
                transferId += 1
                attempt { PlaudDeviceAgent.cancelExport() }
                mutable.value = state.value.copy(downloading = null, error = text(R.string.albeto_response_timeout))
            }
        }
    }

    fun download(file: AlbetoRecording) {
        if (sdkAccount != AccountSession.scopedName(getApplication(), "albeto")) {
            disconnect()
            return
        }
        if (!state.value.canDownload) return
        val sn = state.value.device?.sn ?: return
        // Pre-increment gives each export a fresh id that also names its directory; with
        // transferId 4 this export gets 5 and writes under albeto-downloads/<sn>/5.
        val id = ++transferId
        val target = File(directory, "albeto-downloads/$sn/$id")
        target.mkdirs()
        mutable.value = state.value.copy(downloading = file.session, progress = 0, error = "")
        watchTransfer(id)
        try {
            PlaudDeviceAgent.exportAudio(file.session, target, AudioExportFormat.MP3, 1, object : AudioExporter.ExportCallback {
                override fun onProgress(progress: Int, message: String) {
                    viewModelScope.launch {
                        if (transferId == id) mutable.value = state.value.copy(progress = progress)
                    }
                }

                override fun onComplete(outputFile: File) {
                    viewModelScope.launch {
                        // A callback whose id no longer matches belongs to an export that was
                        // cancelled or replaced.
                        if (transferId != id) return@launch
                        transferTimeout?.cancel()
                        // Removed so later imports skip this session; the next pending file waits
                        // for the next file-list reply, because nothing here asks for one.
                        completedSessions.remove(file.session)
                        mutable.value = state.value.copy(downloading = null, progress = 0)
                        loadLocal()
                    }
                }

                override fun onError(error: String) {
                    viewModelScope.launch {
                        if (transferId != id) return@launch
                        transferTimeout?.cancel()
                        mutable.value = state.value.copy(downloading = null, error = text(R.string.albeto_download_failed))
                    }
                }
            })
        } catch (e: Exception) {
            transferTimeout?.cancel()
            mutable.value = state.value.copy(downloading = null, error = text(R.string.albeto_download_failed))
        }
    }

    /**
     * Downloads at most one recording per call, the first qualifying file in the session order of
     * the list. Keys are "session:bytes", so with files (12, 4000) and (11, 900) and "12:4000"
     * pending, session 12 is downloaded. With nothing left and recording known to be off, the
     * pending set for this serial is finished.
     */
    private fun importCompletedRecording() {
        if (!state.value.canDownload) return
        val sn = state.value.device?.sn ?: return
        val pending = completedRecordings.pending(sn, state.value.files.map { "${it.session}:${it.bytes}" }).toSet()
        val next = state.value.files.firstOrNull {
            it.bytes > 0L && (completedSessions.contains(it.session) || pending.contains("${it.session}:${it.bytes}"))
        }
        if (next != null) {
            download(next)
            return
        }
        if (state.value.recording == false) completedRecordings.finish(sn)
    }

    /**
     * albetoAuthenticated decides whether the reply counts as a successful bind for the device
     * being connected.
     */
    private fun bound(sn: String?, status: Int) {
        if (sdkAccount != AccountSession.scopedName(getApplication(), "albeto")) {
            disconnect()
            return
        }
        if (!albetoAuthenticated(state.value.device?.sn, sn, status, state.value.connecting)) {
            // A failure is only reported while connecting, for the same serial and with a non-zero
            // status; other replies are silently ignored.
            if (state.value.connecting && sn == state.value.device?.sn && status != 0) {
                disconnect()
                error(text(R.string.albeto_auth_failed))
            }
            return
        }
        // Captured before launching because a disconnect or new connect can bump generation before
        // the coroutine runs.
        val activeGeneration = generation
        val device = state.value.device ?: return
        // Stops here if the credentials were cleared while the bind was pending.
        credentials.read() ?: return
        viewModelScope.launch {
            if (generation != activeGeneration) return@launch
            timeout?.cancel()
            mutable.value = state.value.copy(connecting = false, connected = true, error = "")
            saveDevice(device)
            refresh()
        }
    }

    override fun onCleared() {
        // Disconnects first, then detaches the listener, so the SDK stops calling into the cleared
        // model.
        disconnect()
        if (initialized) PlaudDeviceAgent.setListener(null)
        http.dispatcher.cancelAll()
        super.onCleared()
    }
}
