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
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.RecordingCardDisplayLanguage
import java.io.File
import java.nio.charset.Charset
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Keeps the recording card connection, scan results and card state for the UI. */
class RecordingCardModel(
    application: Application,
    internal val gateway: RecordingCardGateway,
    private val autoSyncDefault: Boolean = false
) : AndroidViewModel(application) {
    /**
     * Uses the RecordingCardSdk gateway and turns automatic sync on by default.
     */
    constructor(application: Application) : this(application, RecordingCardSdk.get(application), true)

    /**
     * Starts as PENDING and is set back to PENDING on every connection.
     */
    private enum class CardClockSync { PENDING, RETRY_WHEN_IDLE, DONE }

    /**
     * When set, a non-OTA disconnect shows the saved device and its summary instead of the current
     * device, unless the previous state needs a rebind. Every non-OTA disconnect clears it.
     */
    private var addingScannedDevice = false
    internal var appForeground = false
    private var autoImportJob: Job? = null
    internal var automaticConnection = false
    private var connectJob: Job? = null
    var devicePageVisible = false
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

    internal val mutable = MutableStateFlow(CardUiState())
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
    internal var completedRecordings = CardRecordingImport(application)
    private val connectionTrace = CardConnectionTrace()
    /**
     * Latest merged scan result per address with the elapsedRealtime it was seen; linkedMapOf
     * keeps first-seen order.
     */
    private val observations = linkedMapOf<String, Pair<CardDevice, Long>>()
    private val probedAddresses: MutableSet<String> = linkedSetOf()
    private var clockSync = CardClockSync.PENDING
    internal val commandMutex = Mutex()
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
        { refreshInfo() },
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
    internal val membership = CardMembershipBinding(
        application,
        viewModelScope,
        state,
        { languageConnectionEpoch },
        { readMembershipSerial() },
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
            sn = loadedDevice?.let { prefs.getString("serial:${it.address}", "").orEmpty() }.orEmpty(),
            messageRes = if (pendingUnbindDevice != null) R.string.ux_unbind_unconfirmed else 0,
            unbindPending = pendingUnbindDevice != null,
            devices = savedCards.displayDevices(),
            selectedAddress = loadedDevice?.address,
            hasConnectedBefore = connectedBefore,
        )
        // Scanning is stopped before the error is shown, so a failed scan never stays running.
        gateway.onScanError = { message ->
            stopScan()
            error(message, R.string.card_scan_failed)
        }
        gateway.onWifiConnectionChanged = { connected ->
            mutable.value = state.value.copy(wifiConnected = connected)
        }
        // Merges each advertisement with the last one seen for the same address, so support and a
        // real name, once seen, are not lost.
        gateway.onFound = { found ->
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
                publishScanObservations(SystemClock.elapsedRealtime())
            }
            // Nearby probing starts only the first time an address is seen as supported.
            if (scanned.protocolSupported && (previous == null || !previous.protocolSupported)) {
                probeNearbyCards()
            }
        }
        // Resets all per-connection state before anything else runs: firmware check, session
        // binding, clock sync, retry times and the language read.
        gateway.onConnected = {
            RecordingInputSelection.connectionChanged()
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
                displayLanguage = null,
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
                refresh(quiet = automaticConnection)
            }
        }
        gateway.onDisconnected = onDisconnected@{ status ->
            RecordingInputSelection.connectionChanged()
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
                displayLanguage = null,
            )
            // During OTA, the OTA controller takes over and all reconnect and error logic below is
            // skipped.
            if (state.value.ota.active) {
                ota.disconnected()
                mutable.value = state.value.copy(connecting = false, connected = false, info = null)
                return@onDisconnected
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
            )
            // Cleared after the state is written, because the values above were computed from
            // them.
            expectedUnbind = false
            verifyUnbindOnConnect = false
            addingScannedDevice = false
            automaticConnection = false
            switchDisconnect?.complete(Unit)
            // Only an expected unbind triggers a reconnect, so the card can be checked again.
            if (unbinding) viewModelScope.launch { checkUnbindAfterDelay() }
            // Probing runs after every non-OTA disconnect.
            probeNearbyCards()
        }
        // Each frame goes to the preview callback first, then to the manual transfer controller.
        gateway.onRealtime = { frame ->
            previewAudio?.invoke(frame)
            manualTransfer.onRealtime(frame)
        }
        // Failures are caught and logged by exception class only, so they never reach the
        // gateway's callback thread.
        gateway.onRecordingCommand = { action, receivedAt ->
            runCatching { applyRecordingNotification(action, receivedAt) }
                .onFailure {
                    Diagnostics.event("card.recording.notification_failed", it.javaClass.simpleName, error = true)
                }
        }
        // A mark is saved only on a bound, connected session that is recording (1 or 2), with no
        // rebind, unbind or OTA in progress.
        gateway.onBookmark = { now ->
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

    private companion object {
        private const val PROBE_TIMEOUT_MS: Long = 5000
        private const val PROBE_DEVICE_TIMEOUT_MS: Long = 5000
        /**
         * Added to elapsed realtime once the card accepts a language command; the resulting
         * deadline is stored in languageRestartUntil.
         */
        private const val LanguageRestartGraceMillis = 10_000L
    }

    fun pauseDiscovery() {
        discoveryPaused = true
        stopScan()
    }

    val nativeAvailable: Boolean
        get() = CardSoftwareCodec.available()


    /**
     * The profile is always saved under a key made from the address, even when no matching summary
     * is in state.
     */
    private fun saveAudioProfile(address: String, measured: CardAudioProfile) {
        prefs.edit().putString("audio-profile:$address", measured.json().toString()).apply()
        // Only an MP3 summary of the same card carries the measured profile.
        val summary = state.value.summary
            ?.takeIf { it.address == address && it.codec == "MP3" } ?: return
        val updated = summary.copy(profile = measured)
        saveCardSummary(prefs, updated)
        mutable.value = state.value.copy(summary = updated)
    }

    /**
     * Built after appForeground may have changed, so the current foreground flag is pushed into
     * the new controller at once.
     */
    private fun createSynchronizer(): CardSyncController = CardSyncController(
        getApplication<Application>(),
        gateway,
        viewModelScope,
        commandMutex,
        { state.value },
        { transform -> mutable.value = transform(state.value) },
        { savedDevice() },
        {
            // Only the SDK gateway is gated by cardCanReconnect; any other gateway always
            // reconnects.
            if (gateway !is RecordingCardSdk || cardCanReconnect(getApplication<Application>())) {
                reconnectSaved(true)
            }
        },
        {
            // Info is refreshed before listing so that the recording == 0 check below sees current
            // card status.
            refreshInfo()
            val files = gateway.files()
            val info = state.value.info
            // Completed recordings are captured only while the card is not recording, keyed by
            // each file's recordingIdentity.
            if (info != null && info.recording == 0) {
                state.value.device?.let { device ->
                    completedRecordings.captureCompleted(device.address, files.map(::recordingIdentity))
                }
            }
            mutable.value = state.value.copy(
                files = files,
                filesLoaded = true
            )
            files
        },
        { device, identity -> completedRecordings.title(device, identity) },
        {
            // Passes when this model does not own the session; otherwise the result of
            // CardSyncService.ensure decides.
            !RecordingCardSession.owns(this) || CardSyncService.ensure(getApplication<Application>())
        },
        autoSyncDefault,
        { device, identity ->
            completedRecordings.marks(
                device,
                identity
            )
        },
        ::saveAudioProfile
    ).also { it.setAppForeground(appForeground) }

    /**
     * Holding commandMutex keeps other card commands from interleaving with the serial read.
     */
    internal suspend fun readMembershipSerial(): ByteArray = commandMutex.withLock {
        val epoch = languageConnectionEpoch
        val address = state.value.device?.address
        check(canCheckCardMembership(state.value) && state.value.device != null)
        // Throws a timeout cancellation if the gateway does not answer within 5000 ms.
        val bytes = withTimeout(5000L) { gateway.command(CardAction.SN) }
        // The card must still be the same connection that the serial was read from.
        check(
            state.value.connected && languageConnectionEpoch == epoch &&
                state.value.device?.address == address
        )
        bytes
    }

    fun syncNow() {
        synchronizer.request()
    }

    fun syncFile(entry: CardFile) {
        synchronizer.request(entry)
    }

    fun syncFileWifi(entry: CardFile) {
        synchronizer.request(entry, CardChannel.AUTO)
    }

    fun consumeLastSyncedPath() {
        synchronizer.consumeLastSavedPath()
    }

    fun pauseSync() {
        synchronizer.pause()
    }

    fun setAutomaticSync(enabled: Boolean) {
        synchronizer.automatic(enabled)
    }

    fun foregroundSync() {
        synchronizer.foreground()
    }

    fun setAppForeground(active: Boolean) {
        // Repeated calls with the same value do nothing, so stopScan and the signal calls run only
        // on a real change.
        if (appForeground == active) return
        appForeground = active
        synchronizer.setAppForeground(active)
        if (!active) {
            stopScan()
            stopReadingCardSignal()
        } else {
            readCardSignalWhileVisible()
            if (discoveryOpen && !discoveryPaused && cardCanReconnect(getApplication<Application>())) scan()
        }
    }

    fun setImmediateSync(enabled: Boolean) {
        synchronizer.immediateAfterRecording(enabled)
    }

    fun setSyncRange(days: Int) {
        synchronizer.setRange(days)
    }

    fun markRecording() {
        val current = state.value
        if (!current.canCommand) return
        val info = current.info
        // A mark is taken only while info reports recording == 1 and the card timer is known.
        if (info != null && info.recording == 1 && current.cardTimerKnown) {
            saveRecordingMark(cardRecordingElapsed(current, SystemClock.elapsedRealtime()))
        }
    }

    private fun saveRecordingMark(elapsed: Long) {
        val current = state.value
        val address = current.device?.address ?: return
        // If completedRecordings accepts the mark, its stored list replaces state; otherwise the
        // mark is appended locally, so marks [1000] plus elapsed 5000 become [1000, 5000].
        val marks = if (completedRecordings.mark(address, elapsed)) {
            completedRecordings.activeMarks(address)
        } else current.recordingMarks + elapsed
        mutable.value = current.copy(recordingMarks = marks)
    }

    fun renameRecording(title: String) {
        val address = state.value.device?.address ?: return
        completedRecordings.rename(address, title)
        // The title in state is read back from completedRecordings, not taken from the argument.
        mutable.value = state.value.copy(recordingSubtitle = completedRecordings.activeTitle(address))
    }

    private fun recordingMetadata() {
        val address = state.value.device?.address ?: return
        mutable.value = state.value.copy(
            recordingSubtitle = completedRecordings.activeTitle(address),
            recordingStartedAt = completedRecordings.activeStartedAt(address),
            recordingMarks = completedRecordings.activeMarks(address)
        )
    }

    /**
     * Resolves the string through AppLanguage.wrap, so text follows the app's language rather than
     * the system locale.
     */
    internal fun text(id: Int, vararg values: Any?): String =
        AppLanguage.wrap(getApplication<Application>()).getString(id, *values)

    /**
     * Public errors carry summary 0.
     */
    fun error(message: String) {
        error(message, 0)
    }

    private fun error(message: String, summary: Int) {
        mutable.value = state.value.copy(error = message, errorSummaryRes = summary, connectionFailure = false)
    }

    /**
     * Differs from error only in setting fullError to true.
     */
    private fun connectionError(message: String, summary: Int) {
        mutable.value = state.value.copy(
            error = message,
            errorSummaryRes = summary,
            connectionFailure = true
        )
    }

    fun clearError() {
        // Also drops errorDetail, which the error setters above leave untouched.
        mutable.value = state.value.copy(error = "", errorSummaryRes = 0, connectionFailure = false)
    }

    fun clearMessage() {
        mutable.value = state.value.copy(message = "", messageRes = 0)
    }

    fun openDiscovery() {
        discoveryOpen = true
        discoveryPaused = false
        readCardSignalWhileVisible()
    }

    fun closeDiscovery() {
        discoveryOpen = false
        stopScan()
        // Signal reading keeps running after discovery closes while the app is in the foreground.
        if (!appForeground) stopReadingCardSignal()
    }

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
                    val valid = withTimeoutOrNull(1_200L) { readCardSignal(signalAddress) }?.let(::cardRssiOrNull)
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
        mutable.value = state.value.copy(devices = emptyList(), scanning = true)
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


    private fun probeNearbyCards() {
        if (!canProbe()) return
        // Only one probe loop runs at a time, so a second call while it is active does nothing.
        if (probeJob?.isActive == true) return

        val savedAddresses = savedCards.all().map { it.address }.toSet()
        // Checking first avoids launching a job, and briefly raising the checking flag, when no
        // device qualifies.
        if (nextCandidate(savedAddresses) == null) return

        probeJob = viewModelScope.launch {
            mutable.value = state.value.copy(probing = true)
            try {
                while (canProbe()) {
                    val device = nextCandidate(savedAddresses) ?: break
                    // The address is marked before probing, so a device that fails or times out is
                    // skipped on later passes too.
                    probedAddresses += device.address
                    // A failed probe counts as an unknown binding; cancellation still propagates.
                    val result = try {
                        withTimeoutOrNull(PROBE_DEVICE_TIMEOUT_MS) { probeCandidateBinding(device) }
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
                        savedDevices = savedCards.displayDevices(),
                        nearbyBindings = nearbyBindings,
                    )
                }
            } finally {
                // Runs on normal exit, on break and on cancellation, so the flag never stays set.
                mutable.value = state.value.copy(probing = false)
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
        RecordingInputSelection.connectionChanged()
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
            summary = readCardSummary(prefs, device.address),
            transfer = null,
            sn = prefs.getString("serial:" + device.address, "").orEmpty(),
            error = "",
            errorSummaryRes = 0,
            messageRes = if (verifyUnbindOnConnect) R.string.ux_unbind_checking else 0,
            bindingRes = R.string.card_state_unknown,
            unbindPending = false,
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
                            summary = saved?.let { readCardSummary(prefs, it.address) }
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
                    summary = saved?.let { readCardSummary(prefs, it.address) },
                    error = if (automatic) "" else cardFailureMessage(
                        getApplication<Application>(),
                        state.value,
                        connectionTrace,
                        exception.message.orEmpty()
                    ),
                    errorSummaryRes = R.string.card_bluetooth_connection_problem,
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
                errorSummaryRes = R.string.card_bluetooth_connection_problem,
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
        if (switchJob?.isActive == true || !state.value.canSelectCard()) return
        // Switching to the card that is already connected does nothing.
        if (state.value.connected && state.value.device?.address == device.address) return
        switchJob = viewModelScope.launch {
            // cancelAndJoin waits until the probe has fully stopped, not just until cancellation
            // is requested.
            probeJob?.cancelAndJoin()
            // Checked again after each suspension, because the state may have changed while
            // waiting.
            if (!state.value.canSelectCard()) return@launch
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
            if (!state.value.canSelectCard()) return@launch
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
                    savedDevices = savedCards.displayDevices(),
                    selectedAddress = savedDevice()?.address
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


    fun forgetDevice() {
        // Does nothing while busy, connected, transferring, or while lastRecording is 1 or 2.
        if (!state.value.idle || state.value.connected || state.value.transfer != null || state.value.lastRecording in listOf(1,2)) return
        synchronizer.userDisconnected()
        val device = savedDevice() ?: return
        val address = device.address ?: return
        savedCards.remove(address)
        // The inner apply is Kotlin's scope function on the editor, which also drops the global
        // summary when it belongs to this address; the trailing apply() writes asynchronously.
        prefs.edit().remove("summary:$address").apply { if (readCardSummary(prefs)?.address == address) remove("summary") }.apply()
        mutable.value = state.value.copy(info = null, binding = "", bindingRes = R.string.card_state_unknown, savedDevices = savedCards.displayDevices(), selectedAddress = null)
        synchronizer.clearDevice()
    }

    fun forgetSavedDevice(address: String) {
        if (!state.value.idle || state.value.transfer != null || (state.value.connected && state.value.device?.address == address)) return
        // The current saved device goes through forgetDevice for its full state reset, whose
        // stricter guard can still make the call a no-op.
        if (savedDevice()?.address == address) { forgetDevice(); return }
        savedCards.remove(address)
        prefs.edit().remove("summary:$address").remove("serial:$address").apply { if (readCardSummary(prefs)?.address == address) remove("summary") }.apply()
        mutable.value = state.value.copy(savedDevices = savedCards.displayDevices())
    }


    fun verifyUnbind() {
        if (!state.value.idle) return
        val pending = pendingUnbindDevice ?: return
        // When connected, the check runs now; otherwise connect is asked to verify once the link
        // is up.
        if (state.value.connected) { verifyUnbindOnConnect = true; verifyBindingCleared() }
        else connect(pending, verifyUnbind = true)
    }
    fun unbindDevice() {
        val current = state.value
        // An unbind already awaiting confirmation is never started twice.
        if (!current.idle || current.transfer != null || current.capturing || current.unbindPending) return
        synchronizer.userDisconnected()
        if (current.connected) prepareUnbind()
        else {
            // Prefers the saved device over the last seen one; with neither, nothing happens.
            val target = savedDevice() ?: current.device ?: return
            unbindOnConnect = true
            connect(target)
            // If connect started nothing, the flag is cleared so a later unrelated connection will
            // not trigger an unbind.
            if (!state.value.connecting && !state.value.connected) unbindOnConnect = false
        }
    }

    private fun prepareUnbind() = run(false) {
        val binding = gateway.command(CardAction.BIND_INFO)
        // A valid reply is a 16-byte binding or a single zero byte.
        if (binding.size != 16 && !binding.contentEquals(byteArrayOf(0))) error(text(R.string.card_operation_failed))
        updateBinding(binding)
        // An all-zero binding means the card is not bound.
        if (binding.any { it.toInt() != 0 } && !binding.contentEquals(uid)) {
            bindingConflict()
            userDisconnect = true
            gateway.disconnect()
            return@run
        }
        refreshInfo()
        // The unbind is refused unless the refreshed info reports recording as exactly 0, and a
        // missing info also fails here.
        if (state.value.info?.recording != 0) throw IllegalStateException(text(R.string.card_stop_before_change))
        // Only a card that holds a binding gets the UNBIND command; an unbound card is just
        // forgotten locally.
        if (binding.any { it.toInt() != 0 }) sendUnbind() else completeUnbind()
    }

    private suspend fun sendUnbind() {
        synchronizer.userDisconnected()
        val device = state.value.device
        pendingUnbindDevice = device
        // commit() writes synchronously, so the pending address is stored before UNBIND is sent.
        if (device != null) prefs.edit().putString("unbind-address", device.address).putString("unbind-name", device.name).commit()
        mutable.value = state.value.copy(unbindPending = true)
        expectedUnbind = true
        gateway.command(CardAction.UNBIND)
        mutable.value = state.value.copy(message = text(R.string.card_unbind_wait), messageRes = R.string.ux_unbind_checking)
        // Suspends for 8000 ms to give the card time to drop the link after unbinding.
        delay(8_000)
        // Still connected after the wait: the card did not confirm the unbind.
        if (state.value.connected) {
            expectedUnbind = false
            mutable.value = state.value.copy(messageRes = R.string.ux_unbind_unconfirmed)
        }
    }

    private fun completeUnbind() {
        // Falls back to the connected device when no unbind was recorded as pending.
        val address = pendingUnbindDevice?.address ?: state.value.device?.address
        pendingUnbindDevice = null
        address?.let(savedCards::remove)
        prefs.edit().remove("unbind-address").remove("unbind-name").apply {
            if (address != null) remove("serial:$address").remove("summary:$address")
            // With a null address, the global summary is removed only if its own address is also
            // null.
            if (readCardSummary(prefs)?.address == address) remove("summary")
        }.apply()
        mutable.value = state.value.copy(info = null, binding = text(R.string.card_binding_none), message = text(R.string.ux_unbind_done), messageRes = R.string.ux_unbind_done, bindingRes = R.string.card_binding_none, unbindPending = false, savedDevices = savedCards.displayDevices(), selectedAddress = savedDevice()?.address)
        synchronizer.clearDevice()
        userDisconnect = true
        gateway.disconnect()
    }

    private fun verifyBindingCleared() = run(false) {
        try {
            val binding = gateway.command(CardAction.BIND_INFO)
            if (binding.size != 16 && !binding.contentEquals(byteArrayOf(0))) error(text(R.string.card_operation_failed))
            verifyUnbindOnConnect = false
            // A binding with any non-zero byte means the unbind did not take effect.
            if (binding.any { it.toInt() != 0 }) {
                updateBinding(binding)
                mutable.value = state.value.copy(message = text(R.string.ux_unbind_failed), messageRes = R.string.ux_unbind_failed, unbindPending = false)
                prefs.edit().remove("unbind-address").remove("unbind-name").apply(); pendingUnbindDevice = null
                // A binding that belongs to someone else is reported as a conflict and the link is
                // dropped instead of being rebound.
                if (!binding.contentEquals(uid)) {
                    bindingConflict(); userDisconnect = true; gateway.disconnect(); return@run
                }
                // The card is still bound to this app: restore the binding.
                gateway.command(CardAction.BIND, uid = uid)
                refreshInfo(); return@run
            }
            completeUnbind()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            verifyUnbindOnConnect = false
            mutable.value = state.value.copy(messageRes = R.string.ux_unbind_unconfirmed)
            Diagnostics.event("card.unbind.verify_failed", error.javaClass.simpleName, true)
            userDisconnect = true
            gateway.disconnect()
        }
    }


    fun automaticConnectionCanYield(): Boolean =
        automaticConnection && canYieldAutomaticCardConnection(state.value)

    /**
     * Cancels any probe and drops a yielding automatic connection without pausing reconnect, then
     * reports whether phone capture may start from the resulting state.
     */
    fun preparePhoneCapture(): Boolean {
        probeJob?.cancel()
        if (automaticConnectionCanYield()) {
            disconnect(false)
        }
        return canStartPhoneCapture(state.value)
    }

    fun disconnect() {
        // The public path also tells synchronizer the user disconnected, which the private path
        // skips when pauseReconnect is false.
        disconnect(true)
    }

    private fun disconnect(pauseReconnect: Boolean) {
        Diagnostics.event("card.disconnect.requested")
        // Returns without changes during an OTA update or an unpaused transfer; a paused transfer
        // is dropped, since transfer is set to null below.
        if (state.value.ota.active) return
        val transfer = state.value.transfer
        if (transfer != null && !transfer.paused) return
        userDisconnect = true
        if (pauseReconnect) {
            synchronizer.userDisconnected()
        }
        // Jobs are cancelled and capture stopped before the gateway disconnects, and the state is
        // reset last.
        connectJob?.cancel()
        autoImportJob?.cancel()
        operation?.cancel()
        pollJob?.cancel()
        stopCapture()
        gateway.disconnect()
        mutable.value = state.value.copy(
            connecting = false, connected = false, info = null, busy = false, transfer = null,
        )
    }

    /**
     * Does nothing when canCommand is false. Otherwise it sets loading and, when clearMessages is
     * true, clears earlier errors and messages. The launched job is kept in operation so that
     * disconnect can cancel it.
     */
    private fun run(
        clearMessages: Boolean = true,
        notifyError: Boolean = true,
        errorSummary: Int = 0,
        connectionSetup: Boolean = false,
        block: suspend () -> Unit,
    ) {
        if (!state.value.canCommand) return
        mutable.value = state.value.copy(
            busy = true,
            connectionFailure = if (clearMessages) false else state.value.connectionFailure,
            errorSummaryRes = if (clearMessages) 0 else state.value.errorSummaryRes,
            error = if (clearMessages) "" else state.value.error,
            message = if (!clearMessages) state.value.message else "",
            messageRes = if (!clearMessages) state.value.messageRes else 0,
        )
        operation = viewModelScope.launch {
            try {
                commandMutex.withLock { block() }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown, so a cancelled command is not reported as a card
                // error.
                throw exception
            } catch (exception: Exception) {
                // A failure while an unbind is pending shows the unconfirmed message, and the flag
                // is cleared so it shows once.
                if (expectedUnbind && state.value.unbindPending) {
                    expectedUnbind = false
                    mutable.value = state.value.copy(
                        messageRes = R.string.ux_unbind_unconfirmed,
                    )
                }
                // Example: connectionSetup true and sessionBound false gives a Bluetooth
                // connection error; connectionSetup false gives a general error with
                // card_state_unknown for CardFormatUnconfirmed, else errorSummary; setup on a
                // bound session reports nothing.
                if (notifyError && !(connectionSetup && sessionBound)) {
                    val message = cardFailureMessage(
                        getApplication(),
                        state.value,
                        connectionTrace,
                        exception.localizedMessage ?: text(R.string.card_operation_failed),
                    )
                    if (connectionSetup && !sessionBound) {
                        connectionError(message, R.string.card_bluetooth_connection_problem)
                    } else {
                        error(
                            message,
                            if (exception is CardFormatUnconfirmed) R.string.card_state_unknown else errorSummary,
                        )
                    }
                }
                // A setup failure before binding tears the connection down and clears info.
                if (connectionSetup && !sessionBound) {
                    userDisconnect = true
                    gateway.disconnect()
                    mutable.value = state.value.copy(
                        connected = false, info = null,
                    )
                }
            } finally {
                // Runs on success, failure and cancellation, so loading is cleared whenever the
                // job ends.
                mutable.value = state.value.copy(
                    busy = false,
                )
            }
        }
    }

    internal suspend fun refreshInfo() {
        connectionTrace.step("device_info.read")
        // Example: captured 3, then a notification during gateway.info() raises the counter to 4,
        // so the recording value already in state replaces the one just read.
        val capture = recordingNotifications
        val info = gateway.info()
        connectionTrace.step("device_info.received")
        // A notification that arrived during the read is newer than the read result.
        val notifiedRecordingState =
            state.value.info?.takeIf { recordingNotifications != capture }?.recording
        val currentInfo = notifiedRecordingState?.let {
            info.copy(recording = it)
        } ?: info
        val device = state.value.device
        // Without a known device, no summary is built or saved, and applyRecordingInfo receives
        // null.
        val summary = if (device != null) {
            val audioProfile =
                if (currentInfo.codec == AudioCodec.MP3) {
                    CardAudioProfile.read(
                        runCatching {
                            JSONObject(prefs.getString("audio-profile:${device.address}", "")!!)
                        }.getOrNull()
                    )
                } else null
            CardSummary(
                device.name,
                device.address,
                currentInfo.battery,
                currentInfo.charging,
                currentInfo.freeMb,
                currentInfo.totalMb,
                currentInfo.codec.name,
                System.currentTimeMillis(),
                audioProfile,
                currentInfo.model,
                currentInfo.version,
            )
        } else null
        summary?.let { saveCardSummary(prefs, it) }
        applyRecordingInfo(currentInfo, SystemClock.elapsedRealtime(), summary)
    }

    private fun applyRecordingNotification(action: CardAction, receivedAt: Long) {
        val currentState = state.value
        val currentInfo = currentState.info ?: return
        // Notifications are ignored unless connected on a bound session outside OTA, rebind and
        // unbind, and when the action equals pendingCardAction.
        if (!currentState.connected || !sessionBound || currentState.ota.active ||
            currentState.needsRebind || currentState.unbindPending ||
            action == pendingCardAction
        ) return
        // Null means the action leaves the recording state unchanged, so the counter is not
        // incremented.
        val recording = action.recordingStateAfterNotification(currentInfo.recording)
            ?: return
        recordingNotifications += 1
        applyRecordingInfo(
            currentInfo.copy(recording = recording),
            receivedAt,
            currentState.summary,
        )
        Log.d("RecordingCard", "hardware recording $action at=$receivedAt")
    }

    private fun applyRecordingInfo(
        value: CardInfo,
        receivedAt: Long,
        summary: CardSummary?,
    ) {
        val currentState = state.value
        // The recording clock is updated first, then info and summary; recordType is cleared once
        // recording is 0.
        mutable.value = currentState.withCardRecordingClock(
            value.recording,
            receivedAt,
        ).let {
        it.copy(
            info = value,
            summary = summary,
            recordType = if (value.recording == 0) null else currentState.recordType,
        ) }
        if (value.recording == 0 && state.value.capturing) stopCapture()
        val address = state.value.device?.address ?: return
        // Values 1 and 2 are handled alike here and in the import check below.
        if (value.recording in listOf(1, 2)) {
            val previousInfo = currentState.info
            // Recording just started on the card: remember which files already existed.
            if (previousInfo != null && previousInfo.recording == 0 && currentState.filesLoaded) {
                completedRecordings.begin(address, state.value.files.map { recordingIdentity(it) })
                recordingMetadata()
            }
        }
        // Import runs only on the change from 1 or 2 to 0, with lastRecording taken from the state
        // before this update.
        if (value.recording == 0 && currentState.lastRecording in listOf(1, 2)) importCompletedRecordings()
    }

    fun refresh() {
        refresh(false)
    }

    /**
     * connectionSetup defaults to true until a session is bound; quiet suppresses error
     * notification, and earlier messages are kept because clearMessages is false.
     */
    private fun refresh(quiet: Boolean, connectionSetup: Boolean = !sessionBound) = run(false, !quiet, connectionSetup = connectionSetup) {
        refreshCardState(connectionSetup, quiet)
    }


    internal suspend fun bindSession(quiet: Boolean): Boolean {
        connectionTrace.step("binding.read")
        val currentBinding = gateway.takeInitialBinding(state.value.device?.address.orEmpty())
            ?: gateway.command(CardAction.BIND_INFO)
        connectionTrace.step("binding.received bytes=${currentBinding.size}")
        // A reply is valid only as 16 bytes or as a single zero byte. Any other size throws
        // IllegalStateException before the binding is stored.
        check(currentBinding.size == 16 || currentBinding.contentEquals(byteArrayOf(0))) {
            text(R.string.card_operation_failed)
        }
        updateBinding(currentBinding)
        // A non-zero binding that differs from uid belongs to another owner, unless a rebind was
        // requested through replaceBindingOnConnect.
        if (currentBinding.any { it != 0.toByte() } && !currentBinding.contentEquals(uid) && !replaceBindingOnConnect) {
            val selected = state.value.device?.address
            // While adding a scanned device, the address is remembered as probed and marked
            // FOREIGN in nearbyBindings. Otherwise the case is reported as a binding conflict.
            if (addingScannedDevice && selected != null) {
                probedAddresses.add(selected)
                mutable.value = state.value.copy(
                    scanning = false,
                    nearbyBindings = state.value.nearbyBindings + (selected to NearbyCardBinding.FOREIGN)
                )
                error(text(R.string.card_bound_elsewhere), R.string.card_bound_elsewhere)
            } else {
                bindingConflict()
            }
            // userDisconnect is set before every gateway.disconnect() call in this method.
            userDisconnect = true
            gateway.disconnect()
            return false
        }
        // Set when the failure means the card belongs to another owner, so it is reported as a conflict.
        var refusedByOtherOwner = false
        val verifiedBinding = try {
            connectionTrace.step("binding.write")
            try {
                gateway.command(CardAction.BIND, uid = uid)
            } catch (error: Exception) {
                // A failed write counts as a refusal only when needsRebind is set and the message
                // starts with this exact prefix. The error is still rethrown to the outer catch.
                refusedByOtherOwner = state.value.needsRebind &&
                    error.message?.startsWith("INVALID_ARGUMENT: Device rejected BIND") == true
                throw error
            }
            connectionTrace.step("binding.verify")
            val verified = gateway.command(CardAction.BIND_INFO)
            // This is recomputed after the read-back. If a rebind is pending and the card reports
            // a different non-zero 16-byte binding, the check below throws and the outer catch
            // reports a conflict instead of a connection error.
            refusedByOtherOwner = state.value.needsRebind &&
                verified.size == 16 &&
                verified.any { it != 0.toByte() } &&
                !verified.contentEquals(uid)
            check(verified.contentEquals(uid)) {
                text(R.string.card_setting_not_applied)
            }
            verified
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (refusedByOtherOwner) {
                connectionTrace.event("binding.refused:other_owner")
                bindingConflict()
                userDisconnect = true
                gateway.disconnect()
                return false
            }
            if (!quiet) {
                val message = cardFailureMessage(
                    getApplication(),
                    state.value,
                    connectionTrace,
                    error.localizedMessage ?: text(R.string.card_operation_failed)
                )
                connectionError(message, R.string.card_bluetooth_connection_problem)
            }
            userDisconnect = true
            gateway.disconnect()
            // After a failed bind, the device is dropped from state, and the error message is
            // shown only when quiet is false.
            mutable.value = state.value.copy(connecting = false, device = null)
            return false
        }
        // Both flags are cleared only after the card has confirmed uid.
        replaceBindingOnConnect = false
        addingScannedDevice = false
        updateBinding(verifiedBinding)
        sessionBound = true
        state.value.device?.let { device ->
            savedCards.remember(device, true)
            mutable.value = state.value.copy(
                savedDevices = savedCards.displayDevices(),
                selectedAddress = device.address
            )
        }
        // The synchronizer is notified only after the binding is verified and the device is saved.
        synchronizer.ready()
        return true
    }

    internal suspend fun synchronizeCardClock() {
        val recording = state.value.info?.recording == 0
        // Example: with RETRY_WHEN_IDLE and info.recording equal to 1, the call returns at once.
        // When info.recording is 0, the attempt runs and its state is set to DONE in advance, so a
        // failure then is not retried.
        if (clockSync == CardClockSync.DONE || (clockSync == CardClockSync.RETRY_WHEN_IDLE && !recording)) return
        clockSync = if (recording) CardClockSync.DONE else CardClockSync.RETRY_WHEN_IDLE
        try {
            // The command gets 2000 ms. A timeout yields null, which fails the check and is logged
            // like any other exception.
            val response = withTimeoutOrNull(2_000) { gateway.command(CardAction.TIME) }
            check(response != null)
            clockSync = CardClockSync.DONE
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Diagnostics.event("card.clock.sync_failed", error.javaClass.simpleName, consent = true)
        }
    }

    internal suspend fun refreshCardFiles(quiet: Boolean) {
        // The stamp is set before the read, so a failed attempt also moves nextFileListAttempt
        // 8000 ms past now.
        nextFileListAttempt = SystemClock.elapsedRealtime() + 8_000
        connectionTrace.step("file_list.read")
        val files = try {
            gateway.files()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A non-quiet failure goes to the caller. A quiet failure is logged and leaves the
            // file state unchanged.
            if (!quiet) throw error
            Diagnostics.event("card.files.refresh_failed", error.javaClass.simpleName, consent = true)
            return
        }
        connectionTrace.step("ready")
        mutable.value = state.value.copy(
            files = files,
            filesLoaded = true
        )
        // Completed recordings are imported before the new file identities are captured for the
        // device.
        importCompletedRecordings()
        state.value.device?.let { device ->
            completedRecordings.captureCompleted(device.address, files.map { recordingIdentity(it) })
        }
    }


    /**
     * Returns without effect when there is no device or info, recording is not 1 or 2, the
     * throttle deadline has not passed, or the query times out or fails.
     */
    internal suspend fun recoverBookmarkSession() {
        val address = state.value.device?.address ?: return
        val deviceInfo = state.value.info ?: return
        if (deviceInfo.recording !in listOf(1, 2)) return
        // An existing baseline means the session is already tracked, so only metadata is
        // refreshed.
        if (completedRecordings.baseline(address) != null) {
            recordingMetadata()
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (now < nextBookmarkSessionAttempt) return
        // Throttle RECORD_INFO queries to one every 8 seconds.
        nextBookmarkSessionAttempt = now + 8_000
        // Any failure other than cancellation becomes null and ends the call; cancellation is
        // rethrown so the coroutine still stops.
        val response = try {
            withTimeoutOrNull(1_500) { gateway.command(CardAction.RECORD_INFO) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        } ?: return
        // At least 15 bytes are needed for the 14-character start stamp in bytes 1 to 14, and the
        // first byte must be 0 or 2.
        if (response.size < 15 || response[0].toInt() !in listOf(0, 2)) return
        // Reads the state again because it may have changed while the command was suspended.
        val currentRecording = state.value.info?.recording ?: return
        if (currentRecording !in listOf(1, 2)) return
        // A response of 15 to 19 bytes has no byte 19, so getOrNull yields null and the stored
        // record type is kept; values outside 0..1 are ignored the same way.
        val recordType = response.getOrNull(19)?.toInt()?.and(255)?.takeIf { it in 0..1 }
        if (recordType != null && state.value.recordType != recordType) {
            mutable.value = state.value.copy(recordType = recordType)
        }
        val started = String(response.copyOfRange(1, 15), Charset.forName("US-ASCII"))
        // Stops here if cardFileStartedAt cannot parse the stamp.
        if (cardFileStartedAt(started) == null) return
        // Preserve every known file as a baseline for the recovered session.
        completedRecordings.begin(
            address,
            state.value.files.map { recordingIdentity(it) },
            fileName = started,
            marks = state.value.recordingMarks
        )
        recordingMetadata()
    }

    fun poll() {
        if (!sessionBound || !state.value.canCommand) return
        // Skipping while the previous job is active keeps repeated calls from overlapping.
        if (pollJob?.isActive == true) return
        // Run the silent firmware check once while the card is idle.
        if (!firmwareChecked && gateway is RecordingCardSdk) {
            val info = state.value.info
            if (info?.recording == 0 && state.value.transfer == null && !state.value.capturing) {
                firmwareChecked = true
                checkFirmware(silent = true)
                // This poll is replaced by the firmware check; the next call polls normally.
                return
            }
        }
        pollJob = viewModelScope.launch {
            try {
                commandMutex.withLock {
                    if (state.value.connected && state.value.transfer == null) {
                        // Captured before refreshInfo, so the first-connection steps run only on
                        // the poll where info first appears.
                        val firstInfo = state.value.info == null
                        refreshInfo()
                        if (firstInfo) {
                            automaticConnection = false
                            if (appForeground) TopToast.show(text(R.string.card_home_connected))
                            readDisplayLanguage()
                        }
                        synchronizeCardClock()
                        val currentInfo = state.value.info
                        if (!state.value.filesLoaded && currentInfo?.recording == 0 &&
                            SystemClock.elapsedRealtime() >= nextFileListAttempt
                        ) {
                            refreshCardFiles(quiet = true)
                        }
                        if (state.value.info?.recording in listOf(1, 2) && !state.value.filesLoaded) {
                            recoverBookmarkSession()
                        }
                    }
                }
                // Cleared so the next failure is reported again.
                pollFailureShown = false
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Report a failing poll only once until a poll succeeds again.
                if (!pollFailureShown) {
                    pollFailureShown = true
                    Diagnostics.event("card.info.poll_failed", error.javaClass.simpleName, retryable = true)
                }
            }
        }
    }

    private fun updateBinding(data: ByteArray) {
        // The zero check covers all of data, but only the first 16 bytes are compared with uid;
        // bindingBound is true only for the elsewhere case.
        val zeroOwner = data.all { it == 0.toByte() }
        val owner = data.take(16).toByteArray()
        val id = when {
            zeroOwner -> R.string.card_binding_none
            owner.contentEquals(uid) -> R.string.card_binding_this
            else -> R.string.card_bound_elsewhere
        }
        mutable.value = state.value.copy(
            binding = text(id),
            needsRebind = id == R.string.card_bound_elsewhere,
            bindingRes = id
        )
    }

    /**
     * Clears bindingUid and the binding flag and sets the conflict message for the UI.
     */
    private fun bindingConflict() {
        mutable.value = state.value.copy(
            binding = text(R.string.card_bound_elsewhere),
            messageRes = R.string.ux_binding_conflict
        )
    }


    internal fun updateSerial(bytes: ByteArray) {
        val serial = String(bytes, Charsets.US_ASCII).trim('\u0000', ' ')
        if (serial.length !in 1..64 || serial.any { it.code !in 0x20..0x7e }) return
        val languageSetup = makeLanguageSetup(serial)
        mutable.value = state.value.copy(
            sn = serial,
            languageSetup = languageSetup
        )
        // Saved only when a device is known, keyed by its address.
        state.value.device?.let { prefs.edit().putString("serial:${it.address}", serial).apply() }
    }

    private fun makeLanguageSetup(serial: String): CardLanguageSetup {
        val account = AccountSession.scopedName(getApplication(), "card-display-language")
        val candidates = phoneSystemLanguageTags(getApplication())
        return CardLanguageSetup(
            owner = account,
            serial = serial,
            suggestion = suggestedCardLanguage(candidates),
            history = languageHistory.last(account, serial)
        )
    }

    internal fun readDisplayLanguage() {
        // Only one read runs at a time, and only while connected.
        if (languageReadJob?.isActive == true || !state.value.connected) return
        // Epoch and address are taken at launch so the reply can be checked against them.
        val connectionEpoch = languageConnectionEpoch
        val address = state.value.device?.address
        languageReadJob = viewModelScope.launch {
            val languageId = queryDisplayLanguage() ?: return@launch
            // Ignore a reply that arrives after the card disconnected, reconnected or changed.
            if (!state.value.connected || languageConnectionEpoch != connectionEpoch || state.value.device?.address != address) return@launch
            mutable.value = state.value.copy(displayLanguage = languageId)
        }
    }

    /**
     * Gives null on a 3000 ms timeout or any failure, but rethrows cancellation so the scope can
     * still stop the coroutine.
     */
    private suspend fun queryDisplayLanguage(): Int? = try {
        withTimeoutOrNull(3000L) { gateway.readDisplayLanguage() }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    fun refreshDisplayLanguageSetup() {
        // Rebuilding needs a serial already accepted by updateSerial.
        val serial = state.value.languageSetup?.serial ?: return
        if (!state.value.connected) return
        mutable.value = state.value.copy(languageSetup = makeLanguageSetup(serial))
    }

    fun applyDisplayLanguageSuggestion() {
        val setup = state.value.languageSetup ?: return
        // The suggestion is applied only when no earlier choice is recorded for this account and
        // serial.
        if (setup.history == null) action(CardAction.LANGUAGE, setup.suggestion.id, languageSuggestion = true)
    }


    /**
     * Runs one card command. value carries a setting or a language index, name is passed through
     * to the gateway, and languageSuggestion marks a language taken from the setup's suggestion
     * rather than picked by the user.
     */
    fun action(
        action: CardAction,
        value:Int = 0,
        name:String = "",
        languageSuggestion:Boolean = false
    ){
        // Chooses the failure string resource passed to run: record actions, settings and delete
        // each have their own, and all other actions pass 0.
        val mismatch= when(action){
            CardAction.START,
            CardAction.STOP,
            CardAction.PAUSE,
            CardAction.RESUME->R.string.card_record_action_failed
            CardAction.NOISE,
            CardAction.SEGMENT,
            CardAction.LED,
            CardAction.USB,
            CardAction.VOICE,
            CardAction.SCREEN,
            CardAction.LANGUAGE,
            CardAction.TIME->R.string.card_setting_failed
            CardAction.DELETE->R.string.card_delete_failed
            else->0
        }
        run(errorSummary=mismatch){
            // The setup, owner, epoch and address are captured before any suspension, so
            // completeLanguageChange can tell whether they changed while the command ran.
            val originalSetup=state.value.languageSetup
            val owner=if(action==CardAction.LANGUAGE)
                AccountSession.scopedName(getApplication<Application>(),"card-display-language")
            else ""
            val epoch=languageConnectionEpoch
            val address=state.value.device?.address
            // A transfer in progress blocks every action.
            if(state.value.transfer!=null)throw IllegalStateException(text(R.string.card_operation_failed))
            // Starting or resuming on the card is refused while RecordingState reports that
            // recording or preparation is under way.
            if((action==CardAction.START||action==CardAction.RESUME)&&
                    (RecordingState.state.value.isRecording||RecordingState.state.value.isPreparing
                ))throw IllegalStateException(
                    text(R.string.audio_capture_busy)
                )
            if(action==CardAction.LANGUAGE){
                if(originalSetup!=null&&originalSetup.owner!=owner)
                    throw IllegalStateException(text(R.string.card_state_unknown))
                // A suggested language passes only when a setup exists for this owner,
                // languageHistory has no entry for that owner and serial, and value equals the
                // suggestion id. For example, suggestion id 3 with value 3 and no history passes,
                // while value 4 throws.
                if(languageSuggestion&&(
                        originalSetup==null ||
                            originalSetup.owner!=owner ||
                            languageHistory.last(
                                owner,
                                originalSetup.serial
                            )!=null||value!=originalSetup.suggestion.id
                        )
                ){
                    throw IllegalStateException(
                        text(R.string.card_setting_not_applied)
                    )
                }
                // require throws IllegalArgumentException when value is outside the tag indices.
                require(
                    value in
                        CardDisplayLanguages.tags.indices
                )
                if(state.value.needsRebind||state.value.unbindPending)throw IllegalStateException(text(R.string.card_binding_other))
                // A null info also fails here, because null is not equal to 0.
                if(!state.value.connected||state.value.info?.recording!=0||state.value.capturing)throw IllegalStateException(text(R.string.card_stop_before_change))
            }
            if(action==CardAction.USB){
                if(state.value.info==null)
                    throw IllegalStateException(
                        text(R.string.card_state_unknown)
                    )
                if(state.value.info?.recording!=0||state.value.capturing)
                    throw IllegalStateException(
                        text(R.string.card_stop_before_change)
                    )
            }
            // Unbind is handled entirely by sendUnbind and skips the rest of the flow, including
            // the completion message.
            if(action==CardAction.UNBIND){
                if(state.value.info?.recording!=0)throw IllegalStateException(text(R.string.card_stop_before_change))
                sendUnbind()
                return@run
            }
            // A null info counts as not stopped, so these actions need a known recording state of
            // 0.
            if(action in setOf(
                    CardAction.BIND,
                    CardAction.DELETE,
                    CardAction.FORMAT,
                    CardAction.RESET,
                    CardAction.UNBIND
                ) && state.value.info?.recording!=0)throw IllegalStateException(text(R.string.card_stop_before_change))
            if(action==CardAction.FORMAT){
                formatStorage()
                return@run
            }
            // A non-zero binding answer is accepted only when its first 16 bytes equal uid.
            if(action==CardAction.BIND){
                val read=gateway.command(CardAction.BIND_INFO)
                // An all-zero answer means the card is not bound yet.
                if(
                    read.indexOfFirst{it!=0.toByte()}>=0 &&
                        !read.take(16).toByteArray().contentEquals(uid)
                )
                    throw IllegalStateException(
                        text(R.string.card_binding_other)
                    )
            }
            if(action==CardAction.START){
                if(state.value.info?.recording!=0)throw IllegalStateException(text(R.string.card_state_unknown))
            }
            // The identities of files already on the card are passed to completedRecordings.begin
            // together with the trimmed name draft; STOP later passes the new file list to
            // captureCompleted.
            if(action==CardAction.START){
                synchronizer.consumeLastSavedPath()
                val before=gateway.files()
                state.value.device?.let{
                    completedRecordings.begin(
                        it.address,
                        before.map(::recordingIdentity),
                        RecordingNameDraft.read(getApplication<Application>()).trim(),
                        true
                    )
                }
            }
            if(action==CardAction.LANGUAGE){
                languageReadJob?.cancelAndJoin()
            }
            // Returns silently if any of these has changed since the command began: the
            // connection, the epoch, the device address, the scoped owner or the setup serial.
            // Otherwise it shows the new language and asks languageHistory to record the attempt.
            // A refusal clears the message and throws the save-failed text.
            fun completeLanguageChange(){
                if(
                    !state.value.connected ||
                        epoch!=languageConnectionEpoch ||
                        address!=state.value.device?.address ||
                        owner!=AccountSession.scopedName(
                            getApplication<Application>(),
                            "card-display-language"
                        ) ||
                        originalSetup?.serial!=state.value.languageSetup?.serial
                ){
                    return
                }
                mutable.value=state.value.copy(
                    displayLanguage=value,
                    message=text(R.string.card_operation_complete),
                    messageRes=R.string.card_operation_complete
                )
                // Without an original setup, only the displayed language and the message are
                // updated.
                originalSetup?.let{setup ->
                    if(
                        !languageHistory.accepted(
                            owner,
                            setup.serial,
                            value,
                            manual=!languageSuggestion,
                            accepted=true
                        )
                    ){
                        mutable.value=state.value.copy(message="",messageRes=0)
                        error(text(R.string.card_language_save_failed))
                    }
                    refreshDisplayLanguageSetup()
                }
            }
            pendingCardAction=action
            if(action==CardAction.LANGUAGE){
                // The old deadline is cleared, and the hook is installed before sending so that it
                // exists for the whole command.
                languageRestartUntil=0
                finishLanguageOnRestart={ completeLanguageChange() }
            }
            val code:ByteArray
            try{
                code=gateway.command(action,value,name,uid)
                if(action==CardAction.LANGUAGE){
                    // Acceptance only confirms that the card received the command.
                    if(!RecordingCardDisplayLanguage.accepted(code)){
                        throw IllegalStateException(
                            text(R.string.card_setting_not_applied)
                        )
                    }
                    languageRestartUntil=SystemClock.elapsedRealtime()+
                        LanguageRestartGraceMillis
                    // The card may answer before its display has switched,
                    // so a differing report is read once more shortly afterward.
                    var reported=queryDisplayLanguage()
                    // For example, if 2 is requested and the card first reports 1, it is read
                    // again after 250 ms; a null second read keeps 1.
                    if(reported!=null&&reported!=value){
                        delay(250)
                        reported=queryDisplayLanguage()?:reported
                    }
                    // A differing settled report is written to state before throwing, so the UI
                    // shows what the card actually uses.
                    val unexpectedSettledReport=reported!=null&&reported!=value
                    if(unexpectedSettledReport){
                        mutable.value=state.value.copy(
                            displayLanguage=reported
                        )
                        throw IllegalStateException(
                            text(R.string.card_setting_not_applied)
                        )
                    }
                    completeLanguageChange()
                }
            }catch(error:Throwable){
                pendingCardAction=null
                finishLanguageOnRestart=null
                throw error
            }
            pendingCardAction=null
            finishLanguageOnRestart=null
            // The language change was already finished by completeLanguageChange, so the generic
            // refresh and message are skipped.
            if(action==CardAction.LANGUAGE)return@run
            // The name draft is consumed only after the start command has succeeded.
            if(action==CardAction.START)RecordingNameDraft.consume(getApplication<Application>())
            if(action==CardAction.START)recordingMetadata()
            // Reflect the new recording state in the UI right away.
            val states=when(action){
                CardAction.START,CardAction.RESUME->1
                CardAction.PAUSE->2
                CardAction.STOP->0
                else->null
            }
            if(
                states!=null
            ){
                val model=state.value
                mutable.value=model.withCardRecordingClock(
                    states,
                    SystemClock.elapsedRealtime(),
                    action==CardAction.START
                ).copy(info=model.info?.copy(recording=states))
            }
            when(action){
                CardAction.SN->updateSerial(code)
                // The binding is read back after BIND and must equal uid over its whole length,
                // not just the 16-byte prefix checked earlier.
                CardAction.BIND, CardAction.BIND_INFO->{
                    val bound=gateway.command(CardAction.BIND_INFO)
                    if(action==CardAction.BIND&&!bound.contentEquals(uid))
                        throw IllegalStateException(
                            text(R.string.card_setting_not_applied)
                        )
                    updateBinding(bound)
                }
                // Layout of the reply: byte 0 is the mode, bytes 1 to 14 are an ASCII name with
                // NULs trimmed, bytes 15 to 18 are a big-endian elapsed value (00 00 01 2C gives
                // 300), and byte 19 is a type kept only if it is 0 or 1. If the reply is too
                // short, these default to "", 0 and null. recordType is cleared when the mode is
                // 0.
                CardAction.RECORD_INFO->{
                    val parsed=code
                    check(parsed.isNotEmpty())
                    val mode=cardRecordingStateFrom15(parsed[0].toInt() and 0xFF)
                    val cardName=if(parsed.size>=15)String(parsed.copyOfRange(1,15),Charsets.US_ASCII).trim('\u0000') else ""
                    val elapsed=if(parsed.size>=19)parsed.copyOfRange(15,19).fold(0L){total,next->(total shl 8)or(next.toLong()and 0xFF)} else 0L
                    val pausedType=if(parsed.size>=20)(parsed[19].toInt() and 0xFF).takeIf{it in 0..1} else null
                    mutable.value=state.value.copy(recordName=cardName,cardElapsedMs=elapsed,info=state.value.info?.copy(recording=mode),recordType=if(mode==0)null else pausedType?:state.value.recordType)
                }
                else->{}
            }
            // Info is refreshed after most actions; reset and the read-only queries are excluded.
            if(state.value.connected&&action !in setOf(CardAction.RESET,CardAction.RECORD_INFO,CardAction.SN,CardAction.BIND_INFO))refreshInfo()
            // The file list is reloaded after STOP and DELETE, but only DELETE reconciles the
            // files through synchronizer.
            if(state.value.connected&&action in setOf(CardAction.STOP,CardAction.DELETE)){
                val files=gateway.files()
                mutable.value=state.value.copy(files=files,filesLoaded=true)
                if(action!=CardAction.STOP){
                    state.value.device?.address?.let{deviceAddress->
                        synchronizer.reconcileFiles(deviceAddress,files)
                    }
                }
            }
            if(action==CardAction.STOP){
                importCompletedRecordings()
                state.value.device?.let{
                    completedRecordings.captureCompleted(
                        it.address,
                        state.value.files.map(::recordingIdentity)
                    )
                }
            }
            // A setting that does not match gets one retry, with refreshed info after 250 ms; a
            // second mismatch throws.
            if(!matchesSetting(action,value)){
                delay(250)
                refreshInfo()
                if(!matchesSetting(action,value))throw IllegalStateException(text(R.string.card_setting_not_applied))
            }
            // The completion message is set only after every check above has passed.
            mutable.value=state.value.copy(
                message=text(R.string.card_operation_complete),
                messageRes=R.string.card_operation_complete
            )
        }
    }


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
        mutable.value = state.value.copy(formatting = true)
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
            mutable.value = state.value.copy(formatting = false)
            throw error
        }
        mutable.value = state.value.copy(formatting = false)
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
        mutable.value = current.copy(busy = true)
        viewModelScope.launch {
            try {
                commandMutex.withLock { ota.select(uri) }
            } finally {
                mutable.value = state.value.copy(busy = false)
            }
        }
    }

    fun dismissOtaFailure() = ota.dismissFailure()

    fun checkFirmware(silent: Boolean = false) {
        val current = state.value
        if (!current.canCommand || current.ota.checking || current.transfer != null || current.capturing) return
        // A null info also returns here, since null is not equal to 0.
        if (current.info?.recording != 0) return
        val device = current.device ?: return
        // Silent checks leave otaBusy alone; the finally below resets it even when the check
        // throws.
        if (!silent) mutable.value = current.copy(busy = true)
        viewModelScope.launch {
            try {
                ota.checkLatest(device, silent) { commandLockedFirmwareCheck(it) }
            } finally {
                if (!silent) mutable.value = state.value.copy(busy = false)
            }
        }
    }

    fun upgradeFirmware() {
        val current = state.value
        val captureState = RecordingState.state.value
        // Checks the app-wide capture state, not only this card's capturing flag, before allowing
        // an upgrade.
        if (captureState.isRecording || captureState.isPreparing) {
            error(text(R.string.card_ota_stop))
            return
        }
        if (!current.canCommand || current.transfer != null || current.capturing) return
        if (current.info?.recording != 0) return
        val device = current.device ?: return
        // Stops polling and auto-import so they cannot start commands during the upgrade.
        pollJob?.cancel()
        autoImportJob?.cancel()
        mutable.value = state.value.copy(busy = true)
        viewModelScope.launch {
            try {
                commandMutex.withLock { ota.upgrade(device) }
            } catch (e: Throwable) {
                mutable.value = state.value.copy(busy = false)
                // The busy flag is cleared first, then the failure or cancellation is rethrown so
                // the coroutine still ends with it.
                throw e
            }
            mutable.value = state.value.copy(busy = false)
            // The card is re-read only after a stage of "success"; a failed upgrade keeps the old
            // info.
            if (state.value.ota.stage == "success") {
                refresh()
            }
        }
    }

    override fun onCleared() {
        membership.close()
        accountPrefs.unregisterOnSharedPreferenceChangeListener(accountListener)
        ota.close()
        manualTransfer.close()
        scanJob?.cancel()
        signalJob?.cancel()
        probeJob?.cancel()
        switchJob?.cancel()
        connectJob?.cancel()
        operation?.cancel()
        // Closed last, after the controllers and jobs that use it have been stopped.
        gateway.close()
        super.onCleared()
    }

    private suspend fun accountChanged(app: Application) {
        // The lock stops concurrent calls from closing and rebuilding the synchronizer twice.
        syncAccountMutex.withLock {
            val owner = AccountSession.scopedName(app, "card-sync")
            // The same owner already holds this state, so nothing is reset.
            if (owner == syncOwner) return
            synchronizer.close()
            completedRecordings = CardRecordingImport(app)
            // A different account took over: clear the previous owner's card and sync state.
            mutable.value = state.value.copy(
                local = emptyList(),
                transfer = null,
                sync = CardSyncUi(),
            )
            syncOwner = owner
            synchronizer = createSynchronizer()
            // The new synchronizer starts paused, and local cards load first.
            synchronizer.pause()
            loadLocal()
        }
    }
}
