/*
 * Manages the connection to a recording card and publishes everything the card screen shows
 * through one StateFlow, with `mutable` as its only writer. `connect` clears every per-card field,
 * starts the gateway connection and arms a 25-second watchdog that abandons the attempt if it is
 * still connecting. `switchDevice` runs in one coroutine that stops probing, pauses any sync or
 * transfer, and disconnects the current card. It then waits for `switchDisconnect` to be completed
 * before connecting the new card. Private flags record the intent of the current attempt, and
 * `synchronizer` must be assigned before `switchDevice` or `reconnect` run.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    private val gateway = RecordingCardGateway(application, viewModelScope)
    private val mutable = MutableStateFlow(CardUiState())
    val state: StateFlow<CardUiState> = mutable.asStateFlow()
    private val prefs = application.getSharedPreferences(CARD_PREFS, Context.MODE_PRIVATE)
    /**
     * The clock reads wall time, so any timestamps kept by the saved-card list follow the device
     * clock.
     */
    private val savedCards = SavedRecordingCards(
        prefs = prefs,
        clock = { System.currentTimeMillis() }
    )
    private val connectionTrace = CardConnectionTrace()
    /**
     * Assigned from outside; reading it before assignment throws
     * UninitializedPropertyAccessException, which `switchDevice` and `reconnect` would do.
     */
    internal lateinit var synchronizer: CardSyncController
    private var probeJob: Job? = null
    private var connectJob: Job? = null
    private var switchJob: Job? = null
    /**
     * Set only while `switchDevice` waits for a disconnect, and cleared in its finally block so a
     * later disconnect completes nothing stale.
     */
    private var switchDisconnect: CompletableDeferred<Unit>? = null
    private var userDisconnect = false
    private var unbindOnConnect = false
    private var replaceBindingOnConnect = false
    private var pendingUnbindDevice: CardDevice? = null
    private var verifyUnbindOnConnect = false
    private var discoveryOpen = false
    private var addingScannedDevice = false
    internal var automaticConnection = false

    fun connect(
        device: CardDevice,
        replaceBinding: Boolean = false,
        verifyUnbind: Boolean = false,
        automatic: Boolean = false,
        addingScanned: Boolean = false
    ) {
        // A card connection is refused while audio is recording or preparing. Manual requests
        // report the busy message, while automatic ones return silently.
        val current = RecordingState.state.value
        if (current.isRecording || current.isPreparing) {
            if (!automatic) error(text(R.string.audio_capture_busy))
            return
        }
        Diagnostics.event("card.connect.requested")
        // Only an idle, unconnected model starts a new attempt, so repeated taps during connecting
        // are ignored.
        if (!state.value.idle || state.value.connected) return
        // Automatic attempts also give way to a running probe or an active switch, so a background
        // reconnect cannot race a user's switch.
        if (automatic && (state.value.probing || switchJob?.isActive == true)) return
        recordingInputSelection.connectionChanged()
        connectionTrace.begin()
        probeJob?.cancel()
        if (!discoveryOpen) finishBroadcastScan()
        // Unbind verification is requested explicitly or implied. For example, if an unbind is
        // pending for card A and A is connected again, verification is on; connecting card B
        // leaves it off.
        verifyUnbindOnConnect = verifyUnbind || (state.value.unbindPending && device.address == pendingUnbindDevice?.address)
        automaticConnection = automatic
        // The last recording is kept only when the target is the card already shown, or when
        // nothing is shown and the target is the saved card; otherwise it is cleared.
        val targetWasSelected = state.value.device?.address == device.address ||
            (state.value.device == null && savedDevice()?.address == device.address)
        // Every per-card field is reset so nothing from the previous card survives, except the
        // name cached under the "serial:" prefs key for this address.
        mutable.value = state.value.copy(
            connecting = true,
            device = device,
            cardSummary = readCardSummary(prefs, device.address),
            transfer = null,
            duplicateFiles = emptyList<CardRecording>(),
            syncError = null,
            lastCardSync = 0L,
            lastDriveReflection = false,
            freeSpaceBytes = null,
            cardSerial = "",
            cardSoftwareVersion = "",
            cardMac = "",
            cardBatteryPercent = 0L,
            cardCharging = false,
            cardName = prefs.getString("serial:" + device.address, "").orEmpty(),
            cardDeviceId = "",
            driveSectionEnabled = null,
            driveActionBusy = false,
            error = "",
            errorRes = 0,
            messageRes = if (verifyUnbindOnConnect) R.string.ux_unbind_checking else 0,
            state = R.string.card_state_unknown,
            unbindPending = false,
            requiresExactName = false,
            unbindElapsedMs = 0L,
            unbindLastOutcome = null,
            lastRecording = if (targetWasSelected) state.value.lastRecording else null
        )
        userDisconnect = false
        replaceBindingOnConnect = replaceBinding
        addingScannedDevice = addingScanned
        // A synchronous failure from the gateway skips the watchdog and goes straight to the catch
        // block.
        try {
            gateway.connect(device.address)
            // Watchdog: if the state still says connecting after 25 s, the attempt is abandoned.
            connectJob = viewModelScope.launch {
                delay(25_000)
                if (state.value.connecting) {
                    if (!automatic) connectionError(
                        message = cardFailureMessage(
                            getApplication<Application>(),
                            state.value,
                            connectionTrace,
                            text(R.string.card_connect_timeout)
                        ),
                        summary = R.string.card_connect_timeout
                    )
                    // The disconnect is marked deliberate before it is requested.
                    userDisconnect = true
                    gateway.disconnect()
                    // A scanned card that never connected gives the selection back to the saved
                    // card, along with that card's summary.
                    if (addingScannedDevice) {
                        addingScannedDevice = false
                        val saved = savedDevice()
                        mutable.value = state.value.copy(
                            connecting = false,
                            device = saved,
                            cardSummary = saved?.let { readCardSummary(prefs, it.address) }
                        )
                    } else mutable.value = state.value.copy(connecting = false)
                    // The unbind flags are read here, before they are cleared below, so an
                    // unconfirmed unbind is still reported.
                    if (verifyUnbindOnConnect || state.value.unbindPending) {
                        mutable.value = state.value.copy(
                            messageRes = R.string.ux_unbind_unconfirmed
                        )
                    }
                    verifyUnbindOnConnect = false
                    unbindOnConnect = false
                }
            }
        } catch (exception: Exception) {
            // Mirrors the timeout cleanup. An error message and a pending unbind are raised only
            // for manual attempts.
            unbindOnConnect = false
            if (addingScannedDevice) {
                addingScannedDevice = false
                val saved = savedDevice()
                mutable.value = state.value.copy(
                    connecting = false,
                    device = saved,
                    cardSummary = saved?.let { readCardSummary(prefs, it.address) },
                    error = if (automatic) "" else cardFailureMessage(
                        getApplication<Application>(),
                        state.value,
                        connectionTrace,
                        exception.message.orEmpty()
                    ),
                    errorRes = R.string.card_bluetooth_connection_problem,
                    unbindPending = !automatic,
                    messageRes = if (verifyUnbindOnConnect) R.string.ux_unbind_unconfirmed else state.value.messageRes
                )
            } else mutable.value = state.value.copy(
                connecting = false,
                error = if (automatic) "" else cardFailureMessage(
                    getApplication<Application>(),
                    state.value,
                    connectionTrace,
                    exception.message.orEmpty()
                ),
                errorRes = R.string.card_bluetooth_connection_problem,
                unbindPending = !automatic,
                messageRes = if (verifyUnbindOnConnect) R.string.ux_unbind_unconfirmed else state.value.messageRes
            )
            // Reset last, because `messageRes` above still reads this flag.
            verifyUnbindOnConnect = false
            automaticConnection = false
        }
    }

    fun switchDevice(device: CardDevice) {
        // Only one switch runs at a time, and only when the card may be selected.
        if (switchJob?.isActive == true || !canSelectCard(state.value)) return
        // Switching to the card that is already connected does nothing.
        if (state.value.connected && state.value.device?.address == device.address) return
        switchJob = viewModelScope.launch {
            // cancelAndJoin waits until the probe has fully stopped, not just until cancellation
            // is requested.
            probeJob?.cancelAndJoin()
            // Checked again after each suspension, because the state may have changed while
            // waiting.
            if (!canSelectCard(state.value)) return@launch
            if (state.value.sync.inProgress || state.value.transfer != null) {
                pauseSync()
                // Wait for the running sync or transfer to stop
                val stopped = withTimeoutOrNull(15_000) {
                    state.first { !it.sync.inProgress && it.transfer == null }
                }
                if (stopped == null) {
                    error(text(R.string.card_operation_failed), R.string.card_operation_failed)
                    return@launch
                }
            }
            if (!canSelectCard(state.value)) return@launch
            if (RecordingState.state.value.let { it.isRecording || it.isPreparing }) return@launch
            if (state.value.connected) {
                // Automatic reconnection is held off so the old card is not reconnected while this
                // one disconnects.
                synchronizer.suspendReconnect()
                val disconnectSignal = CompletableDeferred<Unit>()
                switchDisconnect = disconnectSignal
                try {
                    disconnect(false)
                    // Waits up to 3 s for the disconnect to complete the signal; on timeout the
                    // switch aborts with a connection error.
                    val disconnected = withTimeoutOrNull(3_000) { disconnectSignal.await() }
                    if (disconnected == null) {
                        error(
                            text(R.string.card_bluetooth_connection_problem),
                            R.string.card_bluetooth_connection_problem
                        )
                        return@launch
                    }
                } finally {
                    switchDisconnect = null
                }
            }
            // A card already in the saved list is remembered, published and selected before
            // connecting. A new card connects with `addingScanned`, so failure reverts to the
            // saved card.
            val alreadyPaired = savedCards.all().any { it.address == device.address }
            if (alreadyPaired) {
                savedCards.remember(device, true)
                mutable.value = state.value.copy(
                    automaticSavedDevices = savedCards.displayDevices(),
                    automaticSavedDeviceAddress = savedDevice()?.address
                )
                synchronizer.select(device)
            }
            connect(
                device = device,
                addingScanned = !alreadyPaired
            )
        }
    }

    /**
     * Clears the reconnect state first, then makes a manual attempt, which shows errors, on the
     * saved card.
     */
    fun reconnect() {
        synchronizer.resetReconnect()
        reconnectSaved(
            automatic = false
        )
    }

    private fun reconnectSaved(automatic: Boolean) {
        // Does nothing when no card is saved.
        savedDevice()?.let { connect(device = it, automatic = automatic) }
    }

    fun retryConnection() {
        // While an unbind is pending, retrying verifies it instead of reconnecting. Otherwise the
        // shown card is used, falling back to the saved one.
        if (state.value.unbindPending) {
            verifyUnbind()
        } else {
            (state.value.device ?: savedDevice())?.let(::connect)
        }
    }

    fun hasSavedDevice(): Boolean = savedDevice() != null

    fun hasReconnectableDevice(): Boolean = savedDevice() != null

    fun savedDevice(): CardDevice? = savedCards.selected()

    /**
     * Only the card currently shown can have its binding replaced; with none shown, nothing
     * happens.
     */
    fun replaceBinding() {
        state.value.device?.let { connect(device = it, replaceBinding = true) }
    }

}
