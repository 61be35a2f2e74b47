/*
 * Connects to a recording card and keeps the UI state in step with it. It binds the session to the
 * app's uid, sets the card clock once and loads the card's file list. Every method reads the
 * current CardUiState and publishes changes by copying it into mutable, and gateway sends every
 * card command. bindSession must succeed before synchronizer.ready() is called. refreshCardFiles
 * passes the identities of the listed files to completedRecordings.
 */
package cn.draridex.jiyi

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeoutOrNull

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    internal lateinit var mutable: MutableStateFlow<CardUiState>
    private lateinit var state: StateFlow<CardUiState>
    internal lateinit var gateway: RecordingCardGateway
    private lateinit var savedCards: SavedRecordingCards
    internal lateinit var completedRecordings: CardRecordingImport
    private lateinit var uid: ByteArray
    private var sessionBound = false
    private var replaceBindingOnConnect = false
    private var addingScannedDevice = false
    private var userDisconnect = false
    private lateinit var connectionTrace: CardConnectionTrace
    private lateinit var probedAddresses: MutableSet<String>
    private lateinit var clockSync: CardClockSync
    internal lateinit var synchronizer: CardSyncController
    private var nextFileListAttempt = 0L

    /**
     * PENDING means no attempt yet. RETRY_WHEN_IDLE means an attempt was made while info.recording
     * was not 0, so a failed attempt is retried only once that field reads 0. DONE stops all
     * further attempts.
     */
    private enum class CardClockSync { PENDING, RETRY_WHEN_IDLE, DONE }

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
                    connectingAddress = null,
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
                gateway.command(CardAction.BIND, payload = uid)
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
                savedCards = savedCards.displayDevices(),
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
            filesAvailable = true
        )
        // Completed recordings are imported before the new file identities are captured for the
        // device.
        importCompletedRecordings()
        state.value.device?.let { device ->
            completedRecordings.captureCompleted(device.address, files.map { recordingIdentity(it) })
        }
    }

}
