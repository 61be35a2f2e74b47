/*
 * Holds the recording card's UI state in one state flow and updates it from the connection,
 * refresh and hardware-notification paths. Card commands go through run, which marks the state as
 * loading, launches in viewModelScope and serialises each block behind commandMutex. Failures are
 * then reported as connection or general errors. refreshInfo reads device info, keeps any
 * recording state from a notification that arrived during the read, saves a summary to preferences
 * and passes the result to applyRecordingInfo, which also receives hardware notifications.
 * completedRecordings and synchronizer are lateinit and must be assigned before these paths run.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evmevel.sdk.AudioCodec
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

// Manages a recording card: refresh and recording-state handling, plus a command runner
// that serialises card operations.
class RecordingCardModel(private val app: Application) : AndroidViewModel(app) {
    /**
     * Every update replaces the whole CardUiState with a copy of state.value, so fields that are
     * not named keep their current values.
     */
    internal val mutable = MutableStateFlow(CardUiState())
    val state: StateFlow<CardUiState> = mutable.asStateFlow()
    private val prefs = app.getSharedPreferences("card", Context.MODE_PRIVATE)
    internal val gateway = RecordingCardGateway(app)
    internal lateinit var completedRecordings: CardRecordingImport
    /**
     * Held around every block passed to run, so card commands execute one at a time even when
     * launched jobs overlap.
     */
    internal val commandMutex = Mutex()
    private var operation: Job? = null
    private var connectJob: Job? = null
    private var probeJob: Job? = null
    private var pollJob: Job? = null
    private var autoImportJob: Job? = null
    internal var automaticConnection = false
    /**
     * Set whenever the connection is dropped here on purpose, including after a connection setup
     * that fails before the session is bound.
     */
    private var userDisconnect = false
    /**
     * Gates recording notifications and decides how run reports setup failures; refresh uses its
     * negation as the default connectionSetup flag.
     */
    private var sessionBound = false
    private var expectedUnbind = false
    /**
     * Incremented only when a notification is actually applied; refreshInfo compares it across its
     * read.
     */
    private var recordingNotifications = 0L
    private var pendingCardAction: CardAction? = null
    private val connectionTrace = CardConnectionTrace()
    internal lateinit var synchronizer: CardSyncController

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
            connecting = false, connected = false, info = null, loading = false, transfer = null,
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
            loading = true,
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
                        app,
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
                    loading = false,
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
        summary?.let { prefs.saveCardSummary(it) }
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
        val recording = recordingStateAfterNotification(action, currentInfo.recording)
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
        refreshBlock(this, quiet, connectionSetup)
    }

}
