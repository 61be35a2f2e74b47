/*
 * Probes nearby card devices one at a time in a coroutine and publishes each result into the UI
 * state flow. nextCandidate picks the first recently seen, protocol-capable device that is neither
 * saved nor already probed. probeNearbyCards loops over those candidates while canProbe holds,
 * records each address in probedAddresses, and sets isCheckingNearbyCards for the duration of the
 * run. A device whose binding is LOCAL is remembered in savedCards.
 */
package cn.draridex.jiyi

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeoutOrNull

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    private val mutable = MutableStateFlow(CardUiState())
    private companion object {
        private const val PROBE_TIMEOUT_MS: Long = 5000
        private const val PROBE_DEVICE_TIMEOUT_MS: Long = 5000
    }

    private var probeJob: Job? = null
    /**
     * This set is never cleared here, so each address is probed at most once for the life of this
     * model.
     */
    private val probedAddresses = mutableSetOf<String>()

    private fun probeNearbyCards() {
        if (!canProbe()) return
        // Only one probe loop runs at a time, so a second call while it is active does nothing.
        if (probeJob?.isActive == true) return

        val savedAddresses = savedCards.all().map { it.address }.toSet()
        // Checking first avoids launching a job, and briefly raising the checking flag, when no
        // device qualifies.
        if (nextCandidate(savedAddresses) == null) return

        probeJob = viewModelScope.launch {
            mutable.value = state.value.copy(isCheckingNearbyCards = true)
            try {
                while (canProbe()) {
                    val device = nextCandidate(savedAddresses) ?: break
                    // The address is marked before probing, so a device that fails or times out is
                    // skipped on later passes too.
                    probedAddresses += device.address
                    // A failed probe counts as an unknown binding; cancellation still propagates.
                    val result = try {
                        withTimeoutOrNull(PROBE_DEVICE_TIMEOUT_MS) { probeDevice(device) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        null
                    }
                    // A timeout, an exception or a null binding all end up as UNKNOWN.
                    val binding = result?.let { nearbyCardBinding(it, uid) }
                        ?: NearbyCardBinding.UNKNOWN
                    if (binding == NearbyCardBinding.LOCAL) {
                        savedCards.remember(device, false)
                    }
                    val nearbyBindings = state.value.nearbyBindings + (device.address to binding)
                    mutable.value = state.value.copy(
                        devices = sortDiscoveredCards(state.value.devices, nearbyBindings),
                        cards = savedCards.displayDevices(),
                        nearbyBindings = nearbyBindings,
                    )
                }
            } finally {
                // Runs on normal exit, on break and on cancellation, so the flag never stays set.
                mutable.value = state.value.copy(isCheckingNearbyCards = false)
            }
        }
    }

    private fun nextCandidate(savedAddresses: Set<String>): CardDevice? {
        val now = SystemClock.elapsedRealtime()
        // Example: a device seen at 1000 ms stays a candidate only while elapsedRealtime is below
        // 6000.
        return observations.values
            .filter { (device, seenAt) ->
                device.protocolSupported &&
                    device.address !in savedAddresses &&
                    device.address !in probedAddresses &&
                    now - seenAt < PROBE_TIMEOUT_MS
            }
            .map { (device, _) -> device }
            .let { sortDiscoveredCards(it) }
            .firstOrNull()
    }
}
