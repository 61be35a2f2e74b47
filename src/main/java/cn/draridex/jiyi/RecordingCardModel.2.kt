/*
 * Keeps the recording card's UI state in a MutableStateFlow exposed read-only as state, and moves
 * syncing into a CardSyncController built from callbacks that read or transform that state,
 * disconnect, reconnect, list card files and look up titles and marks. The appForeground,
 * discoveryOpen and discoveryPaused flags decide whether scanning and card signal reading run. The
 * membership serial is read under the same command mutex the controller gets, and is discarded if
 * the connection changed during the read. Recording marks, titles and audio profiles are stored
 * through completedRecordings or prefs first, then copied into state.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

// This file shows one part of the RecordingCardModel class: the state, the sync controller
// wiring, membership reading, and the UI-state updates. The members used here that are
// declared elsewhere in the class include:
//   private fun stopReadingCardSignal()
//   private fun readCardSignalWhileVisible()
//   fun scan()
//   fun stopScan()
//   private fun reconnectSaved(automatic: Boolean)
//   private suspend fun refreshInfo()
class RecordingCardModel(
    application: Application,
    private val gateway: RecordingCardGateway,
    private val autoSyncDefault: Boolean = false
) : AndroidViewModel(application) {

    /**
     * Uses the RecordingCardSdk gateway and turns automatic sync on by default.
     */
    constructor(application: Application) : this(application, RecordingCardSdk.get(application), true)

    /**
     * Starts false, so a first setAppForeground(false) returns early and changes nothing.
     */
    private var appForeground = false

    var devicePageVisible = false

    /**
     * A scan restarts on return to the foreground only while discovery is open and not paused;
     * openDiscovery clears the pause.
     */
    private var discoveryOpen = false
    private var discoveryPaused = false

    fun pauseDiscovery() {
        discoveryPaused = true
        stopScan()
    }

    /**
     * readMembershipSerial records this before the serial read and requires it unchanged
     * afterwards.
     */
    private var languageConnectionEpoch = 0L

    internal var previewAudio: ((ByteArray) -> Unit)? = null

    private val mutable: MutableStateFlow<CardUiState>

    val state: StateFlow<CardUiState>

    private val prefs: SharedPreferences

    private lateinit var completedRecordings: CardRecordingImport

    private val commandMutex: Mutex

    /**
     * Must be assigned before any sync method runs, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var synchronizer: CardSyncController
        private set

    internal val membership: CardMembershipBinding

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
        val updated = summary.copy(audioProfile = measured)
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
        { disconnect(showMessage = false) },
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
                cardFiles = files,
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
        val bytes = withTimeout(5000L) { gateway.membershipSerial() }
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
        mutable.value = state.value.copy(recordingTitle = completedRecordings.activeTitle(address))
    }

    private fun recordingMetadata() {
        val address = state.value.device?.address ?: return
        mutable.value = state.value.copy(
            recordingTitle = completedRecordings.activeTitle(address),
            recordingStartedAt = completedRecordings.activeStartedAt(address),
            recordingMarks = completedRecordings.activeMarks(address)
        )
    }

    /**
     * Resolves the string through AppLanguage.wrap, so text follows the app's language rather than
     * the system locale.
     */
    private fun text(id: Int, vararg values: Any): String =
        AppLanguage.wrap(getApplication<Application>()).getString(id, *values)

    /**
     * Public errors carry summary 0.
     */
    fun error(message: String) {
        error(message, 0)
    }

    private fun error(message: String, summary: Int) {
        mutable.value = state.value.copy(error = message, errorSummary = summary, fullError = false)
    }

    /**
     * Differs from error only in setting fullError to true.
     */
    private fun connectionError(message: String, summary: Int) {
        mutable.value = state.value.copy(
            error = message,
            errorSummary = summary,
            fullError = true
        )
    }

    fun clearError() {
        // Also drops errorDetail, which the error setters above leave untouched.
        mutable.value = state.value.copy(error = "", errorDetail = null, errorSummary = 0, fullError = false)
    }

    fun clearMessage() {
        mutable.value = state.value.copy(message = "", messageSummary = 0)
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
}
