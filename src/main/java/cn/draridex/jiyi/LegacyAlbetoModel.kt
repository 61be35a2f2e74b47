/*
 * Runs the app side of a legacy ALBETO recorder over Bluetooth LE: it scans for advertising
 * devices, connects with a stored or newly created pairing key, issues commands, and turns
 * recordings on the device into local WAV files. All UI-facing data lives in one immutable state
 * object that every step replaces with a copy. Commands go through run, which holds a mutex so
 * only one command or poll uses the link at a time. An epoch counter, raised by connect and
 * disconnect, lets late jobs and packet callbacks from an abandoned connection drop their results.
 * Packets pushed by the device update state in applyPacket, and a recording that stops triggers an
 * automatic import of the files that appeared while it ran.
 */
package cn.draridex.jiyi

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.draridex.jiyi.plaudlegacy.LegacyAdvertisement
import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import cn.draridex.jiyi.plaudlegacy.LegacyPackets
import cn.draridex.jiyi.plaudlegacy.LegacyRecording
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LegacyAlbetoModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(LegacyAlbetoState())
    val state: StateFlow<LegacyAlbetoState> = mutable.asStateFlow()
    private val completedRecordings = CardRecordingImport(application)
    private val pairs = LegacyAlbetoPairStore(application)
    /**
     * Created when the model is built. Downloads go into one subfolder per device serial below it.
     */
    private val directory = File(application.filesDir, "albeto-legacy").apply { mkdirs() }
    private var scanner: BluetoothLeScanner? = null
    private var scanJob: Job? = null
    private var operation: Job? = null
    private var polling: Job? = null
    private var autoImportJob: Job? = null
    /**
     * Each job captures this value when it starts and only writes state if it still matches.
     */
    private var epoch = 0L
    private var link: LegacyConnection? = null
    /**
     * Shared by run and the automatic import so two exchanges never interleave on the same
     * connection.
     */
    private val mutex = Mutex()
    init { loadLocal() }
    /**
     * Walks subfolders too, so WAV files saved under each serial folder are listed, newest first.
     */
    fun loadLocal() { mutable.value = state.value.copy(local = directory.walkTopDown()
        .filter { it.isFile && it.extension == "wav" }
        .sortedByDescending { it.lastModified() }.toList()) }
    private fun text(id: Int): String = getApplication<Application>().getString(id)
    fun error(message: String) { mutable.value = state.value.copy(error = message) }

    @SuppressLint("MissingPermission") fun scan() {
        if (state.value.connected || state.value.connecting || state.value.busy) return
        try {
            scanner = checkNotNull(getApplication<Application>().getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
            mutable.value = state.value.copy(devices = emptyList(), scanning = true, error = "")
            // An empty filter list passes every advertisement to the callback, and onScanResult
            // does the filtering.
            scanner!!.startScan(emptyList(), ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
            scanJob?.cancel()
            // Stops the scan after 15 seconds. The previous timer is cancelled first, so calling
            // scan again restarts the countdown.
            scanJob = viewModelScope.launch { delay(15_000); stopScan() }
        } catch (_: SecurityException) { stopScan(); error(text(R.string.albeto_legacy_failed)) }
        catch (_: Exception) { stopScan(); error(text(R.string.albeto_legacy_failed)) }
    }
    /**
     * The scanner is nullable, so this is harmless when scanning never started.
     */
    @SuppressLint("MissingPermission") fun stopScan() { scanJob?.cancel(); try { scanner?.stopScan(callback) } catch (_: SecurityException) { error(text(R.string.albeto_legacy_failed)) }; mutable.value = state.value.copy(scanning = false) }
    private val callback = object : ScanCallback() {
        override fun onScanResult(type: Int, result: ScanResult) {
            val data = result.scanRecord ?: return
            // Only advertisements whose manufacturer data under company id 89 parses are kept.
            val advertisement = LegacyAdvertisement.parse(data.getManufacturerSpecificData(89)) ?: return
            val item = LegacyAlbetoDevice(result.device.address, data.deviceName ?: "ALBETO Note", result.rssi, advertisement)
            // A device seen again replaces its older entry, so the latest RSSI is shown. Sorting
            // by bindState ascending puts the lowest values, such as 0, first.
            viewModelScope.launch { mutable.value = state.value.copy(devices = (state.value.devices.filterNot { it.address == item.address } + item).sortedBy { it.advertisement.bindState }) }
        }

        override fun onScanFailed(code: Int) {
            viewModelScope.launch { stopScan(); error(text(R.string.albeto_legacy_failed)) }
        }
    }

    @SuppressLint("MissingPermission") fun connect(device: LegacyAlbetoDevice) {
        if (state.value.connected || state.value.connecting) return
        if (!device.advertisement.supported()) return error(text(R.string.albeto_legacy_unverified))
        stopScan()
        // Reuse the stored pairing key, or create one for a device that is not bound yet.
        val auth = try { pairs.read(device.advertisement.serial) ?: kotlin.run {
            // With no stored key, only an unbound device (bindState 0) can be paired, because the
            // key of a bound device is unknown here.
            if (device.advertisement.bindState != 0) return error(text(R.string.albeto_legacy_bound))
            // A UUID without hyphens gives a 32-character hex key. It is saved before connecting,
            // so a failed attempt reuses it next time.
            UUID.randomUUID().toString().replace("-", "").also { pairs.save(device.advertisement.serial, it) }
        } } catch (_: Exception) { return error(text(R.string.albeto_legacy_key_error)) }
        // Raising the epoch here means packets from any earlier connection object are ignored by
        // its callback below.
        val current = ++epoch
        mutable.value = state.value.copy(connecting = true, device = device, error = "")
        val connection = LegacyConnection(getApplication<Application>()) { p -> viewModelScope.launch { if (epoch == current) applyPacket(p) } }
        link = connection
        operation = viewModelScope.launch {
            try {
                connection.open(device.address)
                connection.authenticate(device.advertisement.serial, auth)
                connection.syncTime()
                mutable.value = state.value.copy(connected = true, connecting = false, files = emptyList())
                refreshInternal(false)
            } catch (_: Exception) {
                // A disconnect during the attempt has already raised the epoch, so the failure is
                // not reported over the reset state.
                if (epoch != current) return@launch
                link?.close(); link = null
                mutable.value = state.value.copy(connected = false, connecting = false, error = text(R.string.albeto_legacy_failed))
            }
        }
    }

    private fun run(silent: Boolean = false, block: suspend (LegacyConnection) -> Unit) {
        // A silent poll is skipped while the previous poll is still active.
        if (!state.value.canCommand || silent && (polling?.isActive == true)) return
        val connection = link ?: return
        val current = epoch
        if (!silent) mutable.value = state.value.copy(busy = true, error = "")
        val job = viewModelScope.launch {
            // The checks are repeated inside the lock because waiting for it can outlast a
            // disconnect. Disconnect clears busy, which cancels pending non-silent blocks.
            try { mutex.withLock { if (current == epoch && (!silent || state.value.connected) && (silent || state.value.busy)) block(connection) } }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { if (!silent && current == epoch) error(text(R.string.albeto_legacy_failed)) }
            finally { if (current == epoch && !silent) mutable.value = state.value.copy(busy = false, downloadSession = null) }
        }
        // The job is kept so that disconnect can cancel it.
        if (silent) polling = job else operation = job
    }

    fun refresh() = refreshInternal(false)
    fun poll() = refreshInternal(true)
    /**
     * While recording, the current file keys become the baseline. Otherwise any files the store
     * still lists as pending are imported.
     */
    private fun refreshInternal(silent: Boolean) = run(silent) { connection ->
        val entries = withContext(Dispatchers.IO) { connection.files() }
        mutable.value = state.value.copy(files = entries.sortedByDescending { it.session })
        val serial = state.value.device?.advertisement?.serial ?: return@run
        // A key joins session and size, for example session 12 with 4096 bytes gives "12:4096".
        if (state.value.recording == true) completedRecordings.begin(serial, entries.map { "${it.session}:${it.bytes}" })
        else importCompletedRecordings()
    }

    /**
     * download receives progress packets on the IO dispatcher, and this moves them to the main
     * thread before state is touched.
     */
    private suspend fun applyOnMain(packet: ByteArray) = withContext(Dispatchers.Main) { applyPacket(packet) }

    private fun applyPacket(packet: ByteArray) {
        // An empty packet is handled as a lost link: the connection is closed and the connection
        // state is reset with an error.
        if (packet.isEmpty()) { link?.close(); mutable.value = state.value.copy(connecting = false, connected = false, recording = null, files = emptyList(), error = text(R.string.albeto_legacy_failed)); return }
        val wasRecording = state.value.recording
        // runCatching drops any exception from parsing, so a malformed packet leaves state
        // unchanged. The size guards cover the fields read, for example command 3 reads 4 bytes at
        // offset 11 and needs 15 bytes.
        runCatching<Unit> { when (LegacyPackets.commandId(packet)) {
            3 -> if (packet.size >= 15) mutable.value = state.value.copy(recording = LegacyPackets.unsigned(packet, 11, 4) != 0L)
            6 -> if (packet.size >= 19) mutable.value = state.value.copy(downloadProgress = LegacyPackets.unsigned(packet, 3, 8), downloadExpected = LegacyPackets.unsigned(packet, 11, 8))
            9 -> if (packet.size >= 5) mutable.value = state.value.copy(battery = LegacyPackets.u8(packet, 4), charging = LegacyPackets.u8(packet, 3) == 1)
            20 -> if (packet.size >= 12 && LegacyPackets.u8(packet, 11) == 0) mutable.value = state.value.copy(recording = true)
            23 -> mutable.value = state.value.copy(recording = false)
        } }
        val serial = state.value.device?.advertisement?.serial ?: return
        // Only a false-to-true change records a baseline, and only true-to-false starts an import.
        // Changes from the unknown null state do neither.
        if (wasRecording == false && state.value.recording == true) completedRecordings.begin(serial, state.value.files.map { "${it.session}:${it.bytes}" })
        if (wasRecording == true && state.value.recording == false) importCompletedRecordings()
    }

    private fun importCompletedRecordings() {
        // At most one import runs at a time.
        if (autoImportJob?.isActive == true) return
        val serial = state.value.device?.advertisement?.serial ?: return
        autoImportJob = viewModelScope.launch {
            // Wait until no command or poll is running on the link.
            while (state.value.busy || polling?.isActive == true) delay(100)
            if (!state.value.canCommand || state.value.recording != false) return@launch
            try {
                // Takes the mutex directly instead of going through run, so busy is not set. If
                // there is no link, nothing more happens.
                val entries = mutex.withLock { withContext(Dispatchers.IO) { link?.files() } } ?: return@launch
                mutable.value = state.value.copy(files = entries.sortedByDescending { it.session })
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { error(text(R.string.albeto_legacy_failed)); return@launch }
            val pending = completedRecordings.pending(serial, state.value.files.map { "${it.session}:${it.bytes}" }).toSet()
            // Only entries the store reports as pending and that hold data (bytes > 0) are
            // downloaded, in the list's newest-first order.
            for (entry in state.value.files.filter { "${it.session}:${it.bytes}" in pending && it.bytes > 0L }) {
                download(entry)
                // download runs asynchronously through run, so this waits for busy to clear. The
                // loop stops at the first error.
                while (state.value.busy) delay(100)
                if (state.value.error.isNotBlank()) return@launch
            }
            // The import is closed only if there was work and none remains pending after the
            // downloads.
            if (pending.isNotEmpty() && completedRecordings.pending(serial, state.value.files.map { "${it.session}:${it.bytes}" }).isEmpty()) completedRecordings.finish(serial)
        }
    }

    fun download(entry: LegacyRecording) {
        // Downloads are refused while recording or while the recording state is unknown.
        if (state.value.recording != false) return
        run { connection ->
            val current = epoch
            mutable.value = state.value.copy(downloadSession = entry.session, downloadReceived = 0L)
            val folder = File(directory, state.value.device!!.advertisement.serial).apply { mkdirs() }
            val part = File(folder, "${entry.session}.opus.part")
            val first = withContext(Dispatchers.IO) { connection.download(entry, part) { packet -> if (epoch == current) applyOnMain(packet) } }
            // A failed check throws, so run reports the error and clears busy. The partial files
            // stay on disk.
            check(first.file.length() == entry.bytes)
            // Fetch the recording a second time and compare both copies.
            val secondPart = File(folder, "${entry.session}.verify.part")
            val second = withContext(Dispatchers.IO) { connection.download(entry, secondPart) { packet -> if (epoch == current) applyOnMain(packet) } }
            // The second download must match the first in length and in every byte.
            check(withContext(Dispatchers.IO) { first.file.length() == entry.bytes && second.file.length() == entry.bytes && part.readBytes().contentEquals(secondPart.readBytes()) }) { "Independent ALBETO downloads do not match" }
            val opus = File(folder, "${entry.session}.opus")
            // The verified copy becomes the .opus file, replacing any earlier one. Both temporary
            // files are then deleted.
            withContext(Dispatchers.IO) { part.copyTo(opus, overwrite = true); part.delete(); secondPart.delete() }
            val wav = File(folder, "${entry.session}.wav")
            LegacyAlbetoAudio.decode(opus, wav)
            val serial = state.value.device!!.advertisement.serial
            val key = "${entry.session}:${entry.bytes}"
            // Stores the WAV under its session:bytes key with the Opus file as its source, which
            // removes the key from the pending set.
            completedRecordings.save(serial, key, wav, sources = listOf(opus))
            loadLocal()
        }
    }

    fun record(start: Boolean) = run { connection ->
        check(state.value.recording != null && state.value.recording != start)
        // The baseline is taken before the start command and marked authoritative.
        if (start) state.value.device?.let { completedRecordings.begin(it.advertisement.serial, state.value.files.map { item -> "${item.session}:${item.bytes}" }, authoritative = true) }
        val reply = withContext(Dispatchers.IO) { connection.record(start) }
        // Starting succeeds only if byte 11 of the reply is 0. The reply is then applied like a
        // pushed packet.
        if (start) check(reply.size >= 12 && LegacyPackets.u8(reply, 11) == 0)
        applyPacket(reply)
        // After stopping, the file list is read again without sorting.
        if (!start) mutable.value = state.value.copy(files = withContext(Dispatchers.IO) { connection.files() })
    }

    /**
     * The epoch rises first so callbacks still in flight see a stale value. The found devices and
     * the local file list are kept.
     */
    fun disconnect() { epoch++; autoImportJob?.cancel(); stopScan(); link?.close(); link = null; operation?.cancel(); polling?.cancel(); mutable.value = state.value.copy(connecting = false, connected = false, busy = false, battery = null, downloadProgress = null, downloadExpected = null, recording = null, files = emptyList(), downloadSession = null) }
    /**
     * Clearing the model closes the connection and cancels its jobs.
     */
    override fun onCleared() { disconnect(); super.onCleared() }
}
