/*
 * Holds the card screen's state in one StateFlow and drives firmware checks, firmware upgrades and
 * manual transfers from it. The OTA and manual-transfer controllers share this model's gateway,
 * state flow and command mutex, so their writes show up in the same state and their device
 * commands cannot overlap. Any action first reads the current state and refuses to start unless
 * the card can take commands, is idle and is not capturing. Clearing the stored access token drops
 * the card data, and onCleared stops everything before closing the gateway.
 */
package cn.draridex.jiyi

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@SuppressLint("MissingPermission")
class RecordingCardModel(application: Application) : AndroidViewModel(application) {

    private var autoImportJob: Job? = null
    private var connectJob: Job? = null
    private var operation: Job? = null
    private var pollJob: Job? = null
    private var probeJob: Job? = null
    private var scanJob: Job? = null
    private var signalJob: Job? = null
    private var switchJob: Job? = null

    private val gateway: RecordingCardGateway = AndroidCardGateway(getApplication(), client = ::client)

    private val accountPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication())

    /**
     * Fires for any preference change but acts only when "access_token" turns null or blank. It
     * then rolls back capture and clears info and recordings, and the notice it shows is not
     * flagged as an error.
     */
    private val accountListener = android.content.SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == "access_token" && prefs.getString(key, null).isNullOrBlank()) {
            rollbackCaptureForAccountLoss()
            mutable.value = mutable.value.copy(
                info = null,
                recordings = emptyList(),
                message = text(R.string.card_account_removed_message),
                messageError = false,
            )
        }
    }

    /**
     * Single source of UI state: the membership binding and both controllers write here directly,
     * and outside callers see it only through the read-only state below.
     */
    private val mutable = MutableStateFlow(CardUiState())

    val state: StateFlow<CardUiState> = mutable.asStateFlow()

    /**
     * Shared by ota and manualTransfer through their CardCommandLock wrappers and locked directly
     * in upgradeFirmware, so device commands from all three paths run one at a time.
     */
    private val commandMutex = Mutex()

    private val membership = CardMembershipBinding(
        scope = viewModelScope,
        state = mutable,
        currentState = { state.value },
        refreshMembership = { CardCoreAccounts.refresh(getApplication(), clear = false) },
    )

    private val ota = CardOtaController(
        context = getApplication(),
        downloads = DownloadScheduler(),
        gateway = gateway,
        state = mutable,
        commandLock = CardCommandLock(commandMutex),
        runCommand = ::runCommand,
        text = { id, values -> text(id, *values) },
        error = { error(it) },
        personalDownloadEnabled = { org.githubim.android.license.LicenseManager.current().proLevel >= 2 },
    )

    private val manualTransfer = CardManualTransferController(
        scope = viewModelScope,
        context = getApplication(),
        gateway = gateway,
        state = mutable,
        commandLock = CardCommandLock(commandMutex),
        runCommand = ::runCommand,
        text = { id, values -> text(id, *values) },
        error = { error(it) },
        afterTransfer = ::postTransferAction,
        captureAllowed = ::allowCaptureSetupDuringOta,
    )

    init {
        // Registered here and unregistered in onCleared; preference listeners must be removed
        // explicitly.
        accountPrefs.registerOnSharedPreferenceChangeListener(accountListener)
        membership.bind()
    }

    fun checkFirmware(silent: Boolean) {
        val current = state.value
        if (!current.canCommand || current.ota.checking || current.transfer != null || current.capturing) return
        // A null info also returns here, since null is not equal to 0.
        if (current.info?.recording != 0) return
        val device = current.device ?: return
        // Silent checks leave otaBusy alone; the finally below resets it even when the check
        // throws.
        if (!silent) mutable.value = current.copy(otaBusy = true)
        viewModelScope.launch {
            try {
                ota.checkLatest(device, silent) { message -> error(message) }
            } finally {
                if (!silent) mutable.value = state.value.copy(otaBusy = false)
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
        mutable.value = state.value.copy(otaBusy = true)
        viewModelScope.launch {
            try {
                commandMutex.withLock { ota.upgrade(device) }
            } catch (e: Throwable) {
                mutable.value = state.value.copy(otaBusy = false)
                // The busy flag is cleared first, then the failure or cancellation is rethrown so
                // the coroutine still ends with it.
                throw e
            }
            mutable.value = state.value.copy(otaBusy = false)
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

    private enum class CardClockSync {
        PENDING,
        RETRY_WHEN_IDLE,
        DONE,
    }
}
