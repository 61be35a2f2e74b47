/*
 * Immutable snapshot of the card screen: scan results, connection, card info and files, transfers,
 * recording timer, and the OTA and sync sub-states. The defaults describe a disconnected, idle
 * card. The getters at the end combine fields into gates for what the UI may do.
 */
package cn.draridex.jiyi

import java.io.File

/**
 * Every field has a default, so CardUiState() is the state before any scan, and copy() changes
 * only the fields it names.
 */
data class CardUiState(
    val devices: List<CardDevice> = emptyList(),
    val scanning: Boolean = false,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val device: CardDevice? = null,
    val summary: CardSummary? = null,
    val info: CardInfo? = null,
    val files: List<CardFile> = emptyList(),
    val local: List<CardLocalFile> = emptyList(),
    val filesLoaded: Boolean = false,
    val displayLanguage: Int? = null,
    val languageSetup: CardLanguageSetup? = null,
    val busy: Boolean = false,
    val transfer: CardTransfer? = null,
    val binding: String = "",
    val sn: String = "",
    val recordName: String = "",
    val recordBytes: Long = 0,
    val needsRebind: Boolean = false,
    val error: String = "",
    val message: String = "",
    val wifiStage: String = "",
    val disconnectStatus: Int? = null,
    val connectionFailure: Boolean = false,
    val wifiConnected: Boolean = false,
    val errorSummaryRes: Int = 0,
    val messageRes: Int = 0,
    val bindingRes: Int = R.string.card_state_unknown,
    val unbindPending: Boolean = false,
    val capturing: Boolean = false,
    val streamBytes: Long = 0,
    val lastCapturedFile: File? = null,
    val lastRecording: Int? = null,
    // 卡端录音已录时长（ms）。
    val cardElapsedMs: Long = 0L,
    val cardTickAt: Long = 0L,
    val cardTimerKnown: Boolean = false,
    val ota: CardOtaUi = CardOtaUi(),
    val sync: CardSyncUi = CardSyncUi(),
    val recordingStartedAt: Long = 0L,
    val recordingSubtitle: String = "",
    val recordingMarks: List<Long> = emptyList(),
    val savedDevices: List<CardDevice> = emptyList(),
    val selectedAddress: String? = null,
    val hasConnectedBefore: Boolean = false,
    val nearbyBindings: Map<String, NearbyCardBinding> = emptyMap(),
    val probing: Boolean = false,
    val connectedRssi: Int? = null,
    val formatting: Boolean = false,
    /** 录音类型；可为 null。 */
    val recordType: Int? = null,
) {
    // 没有进行中的 OTA、同步、连接或操作，且没有未暂停的传输。
    val idle: Boolean get() = !ota.active && !busy && !connecting && !sync.inProgress && transfer?.paused != false
    // Being connected is not enough. Card info must have arrived, and no rebind or pending unbind
    // may be outstanding.
    val connectionReady: Boolean get() = connected && info != null && !needsRebind && !unbindPending
    // A null transfer or a paused one satisfies idle, so commands stay allowed while a download is
    // paused. A running transfer (paused false) blocks them.
    val canCommand: Boolean get() = connected && idle
    // This is stricter than canCommand. Any transfer, even a paused one, blocks downloading. A
    // null info also yields false, because null == 0 is false, as does a card reporting recording
    // 1.
    val canDownload: Boolean get() = canCommand && info?.recording == 0 && transfer == null
}
