/*
 * Holds the recording card's UI state in one MutableStateFlow and updates it from gateway
 * callbacks for scan results, connection, disconnection, realtime audio, recording commands and
 * bookmarks. The init block restores saved card data from private preferences, registers every
 * callback and starts a polling loop that lasts as long as viewModelScope. The connect and
 * disconnect handlers share many flags: connect resets them, and disconnect reads them to choose
 * between showing a failure, staying silent or reconnecting. The manual transfer, OTA and
 * membership helpers read and write the same state through lambdas given at construction.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Keeps the recording card connection, scan results and card state for the UI. */
internal class RecordingCardModel(
    application: Application,
    private val gateway: RecordingCardGateway,
    private val autoSyncDefault: Boolean
) : AndroidViewModel(application) {
    /**
     * Starts as PENDING and is set back to PENDING on every connection.
     */
    private enum class CardClockSync { PENDING, RETRY_WHEN_IDLE, DONE }

    /**
     * When set, a non-OTA disconnect shows the saved device and its summary instead of the current
     * device, unless the previous state needs a rebind. Every non-OTA disconnect clears it.
     */
    private var addingScannedDevice = false
    private var appForeground = false
    private var autoImportJob: Job? = null
    private var automaticConnection = false
    private var connectJob: Job? = null
    var devicePageVisible = false
        private set
    private var discoveryOpen = false
    private var discoveryPaused = false
    /**
     * Marks the next disconnect as part of unbinding: the error is cleared, the unbind-checking
     * message is shown and reconnectAfterDisconnect is launched. Every non-OTA disconnect clears
     * it.
     */
    private var expectedUnbind = false
    /**
     * Called at most once, by a disconnect that counts as a language-write restart; every
     * disconnect sets it back to null.
     */
    private var finishLanguageOnRestart: (() -> Unit)? = null
    private var firmwareChecked = false
    /**
     * Incremented on every connect and every disconnect; the membership binding reads the current
     * value through a lambda.
     */
    private var languageConnectionEpoch = 0L
    private var languageReadJob: Job? = null
    /**
     * Deadline in elapsedRealtime milliseconds. An idle disconnect before it counts as a
     * language-write restart; 0 turns the window off because elapsedRealtime is never below zero.
     */
    private var languageRestartUntil = 0L
    private var lastConnectedSignalAt = 0L
    private var nextBookmarkSessionAttempt = 0L
    private var nextFileListAttempt = 0L
    private var operation: Job? = null
    private var pendingCardAction: CardAction? = null
    private var pollFailureShown = false
    private var pollJob: Job? = null
    internal var previewAudio: ((ByteArray) -> Unit)? = null
    private var probeJob: Job? = null
    private var recordingNotifications = 0L
    private var replaceBindingOnConnect = false
    private var scanJob: Job? = null
    private var sessionBound = false
    private var signalJob: Job? = null
    /**
     * Completed by the disconnect handler, so code waiting on it resumes only after the old link
     * is reported down.
     */
    private var switchDisconnect: CompletableDeferred<Unit>? = null
    private var switchJob: Job? = null
    private var unbindOnConnect = false
    private var userDisconnect = false
    private var verifyUnbindOnConnect = false

    private val mutable = MutableStateFlow(CardUiState())
    val state: StateFlow<CardUiState> = mutable.asStateFlow()
    private val prefs = application.getSharedPreferences("recording-card", Context.MODE_PRIVATE)
    private val savedCards = SavedRecordingCards(prefs)
    /**
     * Persisted 16-character ASCII id. On first run a random UUID loses its dashes (32 hex
     * characters) and is cut to the first 16, then saved, so later launches reuse the same bytes;
     * it is handed to the OTA controller.
     */
    private val uid = (
        prefs.getString("uid", null) ?: UUID.randomUUID().toString().replace("-", "").take(16)
            .also { prefs.edit().putString("uid", it).apply() }
        ).toByteArray(Charsets.US_ASCII)
    private var completedRecordings = CardRecordingImport(application)
    private val connectionTrace = CardConnectionTrace()
    /**
     * Latest merged scan result per address with the elapsedRealtime it was seen; linkedMapOf
     * keeps first-seen order.
     */
    private val observations = linkedMapOf<String, Pair<CardDevice, Long>>()
    private val probedAddresses: MutableSet<String> = linkedSetOf()
    private var clockSync = CardClockSync.PENDING
    private val commandMutex = Mutex()
    private val languageHistory = CardDisplayLanguageHistory(application)
    /**
     * Restored from the saved unbind address and name, so an unconfirmed unbind survives a restart
     * and is shown again by init.
     */
    private var pendingUnbindDevice: CardDevice? = prefs.getString("unbind-address", null)?.let { address ->
        CardDevice(prefs.getString("unbind-name", "").orEmpty(), address, 0)
    }
    /**
     * The state lambdas let this controller read and replace the same flow as this model, and it
     * shares commandMutex, so its card commands and this model's are serialized.
     */
    private val manualTransfer = CardManualTransferController(
        application,
        gateway,
        viewModelScope,
        commandMutex,
        { state.value },
        { transform -> mutable.value = transform(state.value) },
        { completedRecordings },
        { error(it) },
        { address, profile -> saveAudioProfile(address, profile) },
        { id, args -> text(id, *args) },
        { message, summary -> error(message, summary) },
    )
    /**
     * Writes only the ota part of the state through copy.
     */
    private val ota = CardOtaController(
        application,
        gateway,
        uid,
        { value -> mutable.value = state.value.copy(ota = value) },
    )
    internal var synchronizer: CardSyncController = createSynchronizer()
    private val accountPrefs = application.getSharedPreferences("account-session", Context.MODE_PRIVATE)
    private var syncOwner = AccountSession.scopedName(application, "card-sync")
    private val syncAccountMutex = Mutex()
    private val membership = CardMembershipBinding(
        application,
        viewModelScope,
        state,
        { languageConnectionEpoch },
        { applyMembership(it) },
    )
    /**
     * Held in a field because SharedPreferences keeps its change listeners only weakly. Any change
     * to the account preferences launches accountChanged.
     */
    private val accountListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        viewModelScope.launch { accountChanged(application) }
    }

    init {
        accountPrefs.registerOnSharedPreferenceChangeListener(accountListener)
        // True if the flag was saved or any saved card exists; the flag is written back so it
        // stays true if the saved cards are later removed.
        val connectedBefore = prefs.getBoolean("has-connected-before", false) || savedCards.all().isNotEmpty()
        if (connectedBefore) {
            prefs.edit().putBoolean("has-connected-before", true).apply()
        }
        val loadedDevice = savedDevice()
        mutable.value = state.value.copy(
            summary = loadedDevice?.let { readCardSummary(prefs, it.address) },
            serialNumber = loadedDevice?.let { prefs.getString("serial:${it.address}", "").orEmpty() }.orEmpty(),
            messageRes = if (pendingUnbindDevice != null) R.string.ux_unbind_unconfirmed else 0,
            unbindPending = pendingUnbindDevice != null,
            devices = savedCards.displayDevices(),
            selectedAddress = loadedDevice?.address,
            hasConnectedBefore = connectedBefore,
        )
        // Scanning is stopped before the error is shown, so a failed scan never stays running.
        gateway.setOnScanError { message ->
            stopScan()
            error(message, R.string.card_scan_failed)
        }
        gateway.setOnWifiConnectionChanged { connected ->
            mutable.value = state.value.copy(wifi = connected)
        }
        // Merges each advertisement with the last one seen for the same address, so support and a
        // real name, once seen, are not lost.
        gateway.setOnFound { found ->
            val previous = observations[found.address]?.first
            val title = text(R.string.card_title)
            val protocolSupported = found.protocolSupported || previous?.protocolSupported == true
            // A name counts only if it was broadcast, is not blank, is not the generic card title
            // and is not just the address repeated.
            val hasNamedScanSource = found.hasBroadcastName && found.name.isNotBlank() &&
                found.name != title &&
                !found.name.equals(found.address, ignoreCase = true)
            val previousNamed = previous?.let { recent ->
                recent.hasBroadcastName && recent.name.isNotBlank() &&
                    recent.name != title &&
                    !recent.name.equals(recent.address, ignoreCase = true)
            } == true
            val hasNamedSource = hasNamedScanSource || previousNamed
            // Name priority: the current broadcast name, then an earlier broadcast name, then for
            // unsupported devices the raw name or address. For example, a found name of "" with an
            // earlier named "Card A" keeps "Card A"; a supported device that never broadcast a
            // name shows the title.
            val scanName = when {
                hasNamedScanSource -> found.name
                previousNamed -> previous!!.name
                !protocolSupported -> found.name.ifBlank { found.address }
                else -> title
            }
            val scanned = found.copy(
                name = scanName,
                serial = found.serial.ifBlank { previous?.serial.orEmpty() },
                protocolSupported = protocolSupported,
                hasBroadcastName = hasNamedSource,
            )
            observations[found.address] = scanned to SystemClock.elapsedRealtime()
            // The list is republished only for a new address or when support or a name first
            // appears, not on every repeated advertisement.
            if (previous == null || !previous.protocolSupported && scanned.protocolSupported ||
                !previous.hasBroadcastName && scanned.hasBroadcastName
            ) {
                publishScanObservations()
            }
            // Nearby probing starts only the first time an address is seen as supported.
            if (scanned.protocolSupported && (previous == null || !previous.protocolSupported)) {
                probeNearbyCards()
            }
        }
        // Resets all per-connection state before anything else runs: firmware check, session
        // binding, clock sync, retry times and the language read.
        gateway.setOnConnected {
            recordingInputSelection.connectionChanged()
            firmwareChecked = false
            sessionBound = false
            clockSync = CardClockSync.PENDING
            nextFileListAttempt = 0L
            nextBookmarkSessionAttempt = 0L
            // Bumping the epoch before the language job is cancelled means results from the old
            // connection can be told apart.
            languageConnectionEpoch++
            languageReadJob?.cancel()
            languageReadJob = null
            languageRestartUntil = 0L
            Diagnostics.event("card.connected")
            connectionTrace.step("transport.ready")
            connectJob?.cancel()
            userDisconnect = false
            if (!state.value.hasConnectedBefore) {
                prefs.edit().putBoolean("has-connected-before", true).apply()
            }
            mutable.value = state.value.copy(
                connecting = false,
                connected = true,
                languageCode = null,
                pendingLanguageCode = null,
                connectionFailure = false,
                hasConnectedBefore = true,
            )
            // Only one follow-up runs, in this order: OTA resume, checking that the binding was
            // cleared, a requested unbind, or a normal refresh.
            if (state.value.ota.active) {
                ota.connected()
            } else if (verifyUnbindOnConnect) {
                verifyBindingCleared()
            } else if (unbindOnConnect) {
                unbindOnConnect = false
                prepareUnbind()
            } else {
                refresh(automatic = automaticConnection)
            }
        }
        gateway.setOnDisconnected { status ->
            recordingInputSelection.connectionChanged()
            sessionBound = false
            // Counts as a language-write restart only for status 0 or 19, a disconnect the user
            // did not start, and a link that was connected. It also needs a pending finish
            // callback, or an idle card inside the restart window.
            val languageWriteRestart = !userDisconnect && state.value.connected &&
                (status == 0 || status == 19) &&
                (
                    finishLanguageOnRestart != null ||
                        !state.value.busy && !state.value.ota.active && state.value.transfer == null &&
                        SystemClock.elapsedRealtime() < languageRestartUntil
                    )
            if (languageWriteRestart) finishLanguageOnRestart?.invoke()
            finishLanguageOnRestart = null
            languageRestartUntil = 0L
            languageConnectionEpoch++
            languageReadJob?.cancel()
            Diagnostics.event("card.disconnected", status.toString())
            mutable.value = state.value.copy(
                languageCode = null,
                pendingLanguageCode = null,
                firmwareVersion = null,
                batteryLevel = null,
            )
            // During OTA, the OTA controller takes over and all reconnect and error logic below is
            // skipped.
            if (state.value.ota.active) {
                ota.disconnected()
                mutable.value = state.value.copy(connecting = false, connected = false, info = null)
                return@setOnDisconnected
            }
            val previous = state.value
            val failure = status
            connectionTrace.event("disconnected status=$status")
            // Both flags are read here because they are cleared after the state update below.
            val unbinding = expectedUnbind
            val checkingCleanRegistration = verifyUnbindOnConnect
            unbindOnConnect = false
            synchronizer.lostConnection()
            connectJob?.cancel()
            operation?.cancel()
            pollJob?.cancel()
            stopCapture()
            // True only when a transfer exists and its channel is not BLE; this local hides the
            // manualTransfer field.
            val manualTransfer = state.value.transfer?.request?.channel != CardChannel.BLE && state.value.transfer != null
            val recordingActive = devicePageVisible || previous.connecting || previous.busy ||
                previous.info?.recording in listOf(1, 2)
            // Pending sync work on a loaded file list without an error keeps the disconnect silent.
            val rememberingSyncedFiles = previous.sync.hasWork && previous.filesLoaded && previous.error.isBlank()
            // An automatic failure needs an active recording context and a live link. It also
            // requires that the drop was not caused by a manual transfer, unbind, user action,
            // automatic connection, pending sync work or a language restart.
            val automatic = recordingActive && (previous.connected || previous.connecting) &&
                !manualTransfer && !expectedUnbind && !userDisconnect && !automaticConnection &&
                !rememberingSyncedFiles && !languageWriteRestart
            // Retried only if no error was showing, or the shown error was already a connection
            // failure.
            val automaticRetry = automatic && (previous.error.isBlank() || previous.connectionFailure)
            val rescanPairing = if (addingScannedDevice && !previous.needsRebind) savedDevice() else null
            // Error choice: cleared for a manual transfer, unbind or quiet sync, a built failure
            // message when automatic, otherwise the previous error is kept.
            mutable.value = mutable.value.copy(
                connecting = false,
                connected = false,
                device = if (addingScannedDevice && !previous.needsRebind) rescanPairing else state.value.device,
                summary = if (addingScannedDevice && !previous.needsRebind) rescanPairing?.let { readCardSummary(prefs, it.address) } else state.value.summary,
                info = null,
                languageChanging = false,
                error = if (manualTransfer || expectedUnbind || rememberingSyncedFiles) "" else if (automatic) {
                    cardFailureMessage(
                        getApplication(),
                        previous.copy(connecting = false, connected = false),
                        connectionTrace,
                        previous.error.ifBlank { text(R.string.card_bluetooth_connection_problem) },
                        failure,
                    )
                } else previous.error,
                message = if (unbinding) text(R.string.ux_unbind_checking) else state.value.message,
                disconnectStatus = failure,
                connectionFailure = automaticRetry || userDisconnect && previous.connectionFailure,
                errorSummaryRes = if (automaticRetry) {
                    // The summary tells a lost ready connection apart from one that never became
                    // ready.
                    if (previous.connectionReady) R.string.card_connection_lost else R.string.card_bluetooth_connection_problem
                } else previous.errorSummaryRes,
                messageRes = if (unbinding) R.string.ux_unbind_checking else if (checkingCleanRegistration) R.string.ux_unbind_unconfirmed else state.value.messageRes,
                connectionReadyAt = 0L,
                connectionReady = false,
            )
            // Cleared after the state is written, because the values above were computed from
            // them.
            expectedUnbind = false
            verifyUnbindOnConnect = false
            addingScannedDevice = false
            automaticConnection = false
            switchDisconnect?.complete(Unit)
            // Only an expected unbind triggers a reconnect, so the card can be checked again.
            if (unbinding) viewModelScope.launch { reconnectAfterDisconnect() }
            // Probing runs after every non-OTA disconnect.
            probeNearbyCards()
        }
        // Each frame goes to the preview callback first, then to the manual transfer controller.
        gateway.setOnRealtime { frame ->
            previewAudio?.invoke(frame)
            manualTransfer.onRealtime(frame)
        }
        // Failures are caught and logged by exception class only, so they never reach the
        // gateway's callback thread.
        gateway.setOnRecordingCommand { action, receivedAt ->
            runCatching { applyRecordingNotification(action, receivedAt) }
                .onFailure {
                    Diagnostics.event("card.recording.notification_failed", it.javaClass.simpleName, error = true)
                }
        }
        // A mark is saved only on a bound, connected session that is recording (1 or 2), with no
        // rebind, unbind or OTA in progress.
        gateway.setOnBookmark { now ->
            if (mutable.value.connected && sessionBound && mutable.value.info?.recording in listOf(1, 2) &&
                !mutable.value.needsRebind && !mutable.value.unbindPending && !mutable.value.ota.active
            ) {
                runCatching { saveRecordingMark(now) }
                    .onFailure {
                        Diagnostics.event("card.recording.bookmark_failed", it.javaClass.simpleName, error = true)
                    }
            }
        }
        loadLocal()
        // Poll faster while the card is recording or paused.
        viewModelScope.launch {
            while (isActive) {
                // For example, connected with recording 1 waits 500 ms; disconnected or not
                // recording waits 2,000 ms.
                delay(if (state.value.connected) if (state.value.info?.recording in listOf(1, 2)) 500L else 2_000L else 2_000L)
                poll()
            }
        }
    }
}
