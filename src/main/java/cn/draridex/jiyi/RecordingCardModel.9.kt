/*
 * Holds the card screen's state in one StateFlow and runs card commands one at a time through
 * commandMutex. poll drives each cycle: under the lock it refreshes info, does first-connection
 * work once, syncs the clock, loads the file list while the card is idle, and calls
 * recoverBookmarkSession while recording is 1 or 2 and files are not loaded. A 16-byte owner id,
 * kept as hex in preferences, is compared with the card's owner bytes to set the binding state.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import java.nio.charset.Charset
import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    internal val mutable = MutableStateFlow(CardUiState())
    val state: StateFlow<CardUiState> = mutable
    internal val gateway: RecordingCardGateway
    internal var completedRecordings = CardRecordingImport(application)
    /**
     * Reuses the stored id only if it decodes to exactly 16 bytes; otherwise it draws 16 random
     * bytes and saves them as 32 uppercase hex characters, where the mask keeps byte -1 as "FF"
     * rather than a negative number.
     */
    private val uid = run {
        val prefs = application.getSharedPreferences("card", Context.MODE_PRIVATE)
        prefs.getString("owner-uid", null)?.decodeHex()?.takeIf { it.size == 16 } ?: ByteArray(16).also { SecureRandom().nextBytes(it) }.also {
            prefs.edit().putString("owner-uid", it.joinToString("") { byte -> "%02X".format(byte.toInt() and 255) }).apply()
        }
    }

    internal val commandMutex = Mutex()
    private var sessionBound = false
    private var pollJob: Job? = null
    /**
     * Deadlines on the elapsedRealtime clock; the starting value 0 means the first attempt never
     * waits.
     */
    private var nextBookmarkSessionAttempt = 0L
    private var nextFileListAttempt = 0L
    private var firmwareChecked = false
    internal var appForeground = false
    internal var automaticConnection = false
    private var pollFailureShown = false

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
            state.value.files.map { it.recordingIdentity() },
            recoveredStartedAt = started,
            initialRecordingMarks = state.value.recordingMarks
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
            bindingText = text(id),
            bindingBound = id == R.string.card_bound_elsewhere,
            bindingState = id
        )
    }

    /**
     * Clears bindingUid and the binding flag and sets the conflict message for the UI.
     */
    private fun bindingConflict() {
        mutable.value = state.value.copy(
            bindingUid = "",
            bindingMessage = text(R.string.card_bound_elsewhere),
            binding = false,
            uxMessage = R.string.ux_binding_conflict
        )
    }

}
