/*
 * Drives discovery of nearby recording cards and tracks the connected card's signal strength,
 * publishing everything through one StateFlow of CardUiState. Scan results collect in an
 * address-keyed map with last-seen times. A repeating loop ages and sorts them, probes nearby
 * cards while scanning, and polls the connected card's RSSI. scan starts the gateway scan and,
 * when discovery is not open, arms a 15 s timer that ends it. Foreground and discovery flags plus
 * running jobs gate what may run.
 */
package cn.draridex.jiyi

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(CardUiState())
    val state: StateFlow<CardUiState> = mutable.asStateFlow()

    private val gateway: RecordingCardGateway = RecordingCardSdk(application)
    private var appForeground = false
    private var discoveryOpen = false
    private var discoveryPaused = false
    private var scanJob: Job? = null
    private var signalJob: Job? = null
    private var switchJob: Job? = null
    private var probeJob: Job? = null
    /**
     * A signal read writes its result only if this counter is unchanged across the read, so a
     * change made while the read is pending discards it.
     */
    private var languageConnectionEpoch = 0L
    private var lastConnectedSignalAt = 0L

    /**
     * Maps each address to its latest device and the elapsed-realtime millis when it was last
     * seen.
     */
    private val observations = LinkedHashMap<String, Pair<CardDevice, Long>>()
    private val probedAddresses = LinkedHashSet<String>()

    private fun publishScanObservations(now: Long) {
        // An entry seen at 100_000 shows with rssi 0 at 113_000 (13 s old) and is removed at
        // 115_000 (15 s old).
        observations.entries.removeAll { now - it.value.second >= 15_000L }
        val devices = sortDiscoveredCards(
            observations.values.map { (device, seen) ->
                if (now - seen >= 12_000L) device.copy(rssi = 0) else device
            },
            state.value.nearbyBindings,
        )
        // Publishing only on change avoids a new emission every 1.5 s tick.
        if (state.value.devices != devices) {
            mutable.value = state.value.copy(devices = devices)
        }
    }

    private fun stopReadingCardSignal() {
        signalJob?.cancel()
        signalJob = null
        mutable.value = state.value.copy(connectedRssi = null)
    }

    // Refreshes scan results and the connected card's signal strength about every 1.5 s.
    private fun readCardSignalWhileVisible() {
        // Only one loop runs at a time, and none starts while the app is in the background with
        // the real SDK gateway.
        if ((signalJob?.isActive == true) || (!appForeground && gateway is RecordingCardSdk)) return
        signalJob = viewModelScope.launch {
            while (isActive) {
                val cycleStart = SystemClock.elapsedRealtime()
                publishScanObservations(cycleStart)
                if (state.value.scanning) probeNearbyCards()
                // The connected RSSI is cleared after 12 s without a valid reading.
                if (cycleStart - lastConnectedSignalAt >= 12_000L && state.value.connectedRssi != null) {
                    mutable.value = state.value.copy(connectedRssi = null)
                }
                val current = state.value
                val signalAddress = current.device?.address
                if (signalAddress != null && current.connected && current.info != null &&
                    !current.ota.active && !current.wifiConnected
                ) {
                    val connectionEpoch = languageConnectionEpoch
                    val valid = withTimeoutOrNull(1_200L) { gateway.readSignal(signalAddress) }?.cardRssiOrNull()
                    val beforeWrite = state.value
                    // The reading is dropped if the card disconnected, the address changed or the
                    // epoch moved during the read, which can take up to 1.2 s.
                    if (valid != null && beforeWrite.connected &&
                        beforeWrite.device?.address == signalAddress &&
                        connectionEpoch == languageConnectionEpoch
                    ) {
                        lastConnectedSignalAt = SystemClock.elapsedRealtime()
                        mutable.value = beforeWrite.copy(connectedRssi = valid)
                    }
                }
                val active = SystemClock.elapsedRealtime() - cycleStart
                // A 1_300 ms cycle waits 200 ms, while a cycle of 1.5 s or more still waits 1 ms.
                delay((1_500L - active).coerceAtLeast(1L))
            }
        }
    }

    fun scan() {
        // The scan is ignored while connecting or already scanning.
        if (state.value.connecting || state.value.scanning || gateway is RecordingCardSdk && !appForeground) return
        discoveryPaused = false
        observations.clear()
        probedAddresses.clear()
        mutable.value = state.value.copy(devices = emptyList(), scanning = true, scanMessage = "")
        try {
            if (!gateway.startScan()) {
                stopScan()
                error(text(R.string.card_bluetooth_unavailable))
            } else if (state.value.scanning && !discoveryOpen) {
                scanJob = viewModelScope.launch {
                    delay(15_000)
                    finishBroadcastScan()
                }
            }
        } catch (exception: Exception) {
            stopScan()
            error(exception.localizedMessage ?: text(R.string.card_scan_failed), R.string.card_scan_failed)
        }
    }

    fun stopScan() {
        probeJob?.cancel()
        finishBroadcastScan()
    }

    private fun finishBroadcastScan() {
        scanJob?.cancel()
        // A failing gateway stop is swallowed so the scanning flag is still cleared.
        runCatching { gateway.stopScan() }
        mutable.value = state.value.copy(scanning = false)
    }

    /**
     * Probing is allowed only when discovery is open and unpaused, no switch job is running, the
     * card is idle with no connection, transfer, capture or unbind, and the recorder is neither
     * recording nor preparing.
     */
    private fun canProbe(): Boolean {
        val current = state.value
        val snapshot = RecordingState.state.value
        return discoveryOpen && !discoveryPaused && (appForeground || gateway !is RecordingCardSdk) &&
            (switchJob?.isActive != true) &&
            current.idle && !current.connected && !current.wifiConnected &&
            !current.unbindPending && !current.capturing && current.transfer == null &&
            !snapshot.isRecording && !snapshot.isPreparing
    }

}
