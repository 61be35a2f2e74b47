/*
 * Holds the connected recording card's UI state in a StateFlow and reacts to data the card sends.
 * A valid serial builds the display-language setup from the phone's language tags and saved
 * history, and is stored per device address. The card's display-language id is read once at a time
 * through the gateway, and a late reply is dropped when the connection or device has changed.
 */
package cn.draridex.jiyi

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class RecordingCardModel(application: Application) : AndroidViewModel(application) {
    internal val mutable = MutableStateFlow(CardUiState())
    val state: StateFlow<CardUiState> = mutable.asStateFlow()
    internal val gateway: RecordingCardGateway = BtRecordingCardGateway(application, this)
    private val prefs = application.getSharedPreferences("android_card_state", Context.MODE_PRIVATE)
    private val languageHistory = CardDisplayLanguageHistory(application)
    private var languageReadJob: Job? = null
    private var languageConnectionEpoch = 0L

    internal fun updateSerial(bytes: ByteArray) {
        val serial = String(bytes, Charsets.US_ASCII).trim('\u0000', ' ')
        if (serial.length !in 1..64 || serial.any { it.code !in 0x20..0x7e }) return
        val languageSetup = makeLanguageSetup(serial)
        mutable.value = state.value.copy(
            serialNumber = serial,
            languageSetup = languageSetup
        )
        // Saved only when a device is known, keyed by its address.
        state.value.device?.let { prefs.edit().putString("serial:${it.address}", serial).apply() }
    }

    private fun makeLanguageSetup(serial: String): CardLanguageSetup {
        val account = AccountSession.scopedName(getApplication(), "card-display-language")
        val candidates = phoneSystemLanguageTags(getApplication())
        return CardLanguageSetup(
            account = account,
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
            mutable.value = state.value.copy(cardLanguageId = languageId)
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

}
