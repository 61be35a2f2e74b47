/*
 * Manages a paired recording card: it forgets saved devices, unbinds a card and checks afterwards
 * that the unbind took effect, publishing every change through one state flow. Preferences hold
 * the saved cards, per-address summaries and serials, and the address and name of a pending
 * unbind. unbindDevice either calls prepareUnbind straight away or connects first with
 * unbindOnConnect set. prepareUnbind reads the card's binding and then calls sendUnbind or
 * completeUnbind. verifyBindingCleared reads the binding again later and either finishes the
 * unbind or writes this app's binding back.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    internal val gateway: RecordingCardGateway = AudioHubRecordingCardGateway(application)
    private val prefs = application.getSharedPreferences("recording_card", Context.MODE_PRIVATE)
    private val savedCards = SavedRecordingCards(prefs)

    /**
     * Only this class and internal callers write here; the initial saved-device list is read from
     * preferences once, at construction.
     */
    internal val mutable = MutableStateFlow(CardUiState(savedDevices = savedCards.displayDevices(), savedDeviceResultAddress = null))
    val state: StateFlow<CardUiState> = mutable.asStateFlow()
    /**
     * Set while an UNBIND command is awaiting the card's reaction, and cleared in sendUnbind if
     * the card is still connected after the wait.
     */
    private var expectedUnbind = false
    private var unbindOnConnect = false
    private var userDisconnect = false

    private var verifyUnbindOnConnect = false
    // 16-byte binding id this app writes to the card (placeholder value).
    private val uid = ByteArray(16)
    private var pendingUnbindDevice: CardDevice? = null
    /**
     * Must be assigned before any forget or unbind method runs, because each of them calls it
     * first.
     */
    internal lateinit var synchronizer: CardSyncController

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
        mutable.value = state.value.copy(info = null, charging = null, events = emptyList(), bound = false, boundId = "", boundDevice = "", recentTrackPlayed = false, bindingStatusRes = R.string.card_state_unknown, savedDevices = savedCards.displayDevices(), paired = null)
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
        if (state.value.info?.recording != 0) error(text(R.string.card_stop_before_change))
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
        mutable.value = state.value.copy(recentResult = text(R.string.card_unbind_wait), recentTitleRes = R.string.ux_unbind_checking)
        // Suspends for 8000 ms to give the card time to drop the link after unbinding.
        delay(8_000)
        // Still connected after the wait: the card did not confirm the unbind.
        if (state.value.connected) {
            expectedUnbind = false
            mutable.value = state.value.copy(recentTitleRes = R.string.ux_unbind_unconfirmed)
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
        mutable.value = state.value.copy(info = null, charging = null, events = emptyList(), bound = false, boundId = text(R.string.card_binding_none), boundDevice = "", recentTrackPlayed = false, recentResult = text(R.string.ux_unbind_done), recentTitleRes = R.string.ux_unbind_done, bindingStatusRes = R.string.card_binding_none, unbindPending = false, savedDevices = savedCards.displayDevices(), paired = savedDevice()?.address)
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
                mutable.value = state.value.copy(recentResult = text(R.string.ux_unbind_failed), recentTitleRes = R.string.ux_unbind_failed, unbindPending = false)
                prefs.edit().remove("unbind-address").remove("unbind-name").apply(); pendingUnbindDevice = null
                // A binding that belongs to someone else is reported as a conflict and the link is
                // dropped instead of being rebound.
                if (!binding.contentEquals(uid)) {
                    bindingConflict(); userDisconnect = true; gateway.disconnect(); return@run
                }
                // The card is still bound to this app: restore the binding.
                gateway.command(CardAction.BIND, payload = uid)
                refreshInfo(); return@run
            }
            completeUnbind()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: Exception) {
            verifyUnbindOnConnect = false
            mutable.value = state.value.copy(recentTitleRes = R.string.ux_unbind_unconfirmed)
            Diagnostics.event("card.unbind.verify_failed", error.javaClass.simpleName, true)
            userDisconnect = true
            gateway.disconnect()
        }
    }

}
