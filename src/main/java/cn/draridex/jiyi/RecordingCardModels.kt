/*
 * Pure helpers that turn raw card replies and UI state into display values and recorder choices.
 * None of them change state or send card commands.
 */
package cn.draridex.jiyi

/**
 * Keeps only -127..-1, so -60 stays while 0 or 5 become null.
 */
fun cardRssiOrNull(value: Int): Int? = value.takeIf { it in -127..-1 }

fun cardListModel(model: String): String {
    // Strips spaces and NUL padding from both ends. The test model name, in any letter case, lists
    // as an empty string.
    val cleaned = model.trim(' ', '\u0000')
    return if (cleaned.equals("xink_test", ignoreCase = true)) "" else cleaned
}

fun nearbyCardBinding(reply: ByteArray, uid: ByteArray): NearbyCardBinding =
    when {
        // A single zero byte means unbound. A 16-byte reply is compared with uid, and an all-zero
        // one also counts as unbound; any other length is unknown.
        reply.contentEquals(byteArrayOf(0)) -> NearbyCardBinding.UNBOUND
        reply.size == 16 && reply.any { it != 0.toByte() } ->
            if (reply.contentEquals(uid)) NearbyCardBinding.LOCAL else NearbyCardBinding.FOREIGN
        reply.size == 16 -> NearbyCardBinding.UNBOUND
        else -> NearbyCardBinding.UNKNOWN
    }

/**
 * Any address other than the current device's shows as not connected. Readiness outranks rebind,
 * which outranks connecting.
 */
fun CardUiState.connectionStatus(address: String? = device?.address): Int =
    if (address == null || device?.address != address) R.string.card_not_connected
    else when {
        connectionReady -> R.string.card_connected
        needsRebind -> R.string.card_bound_elsewhere
        connecting || connected -> R.string.card_connecting
        else -> R.string.card_not_connected
    }

fun CardUiState.signalFor(address: String): Int? =
    (connectedRssi?.let(::cardRssiOrNull)
        ?.takeIf { connected && device?.address == address }
        ?: devices.firstOrNull { it.address == address }?.rssi?.let(::cardRssiOrNull))

/**
 * A transfer still allows selection during a sync. While connected, selection needs recording 0.
 */
fun CardUiState.canSelectCard(): Boolean =
    !connecting && !busy && !ota.active && !unbindPending && !capturing && !wifiConnected &&
        (transfer == null || sync.inProgress) && (!connected || info?.recording == 0)

fun cardRecordingStateFrom15(value: Int): Int =
    when (value) {
        0 -> 1
        1 -> 0
        2 -> 2
        else -> error("Unknown recording state")
    }

/**
 * One to 32 ASCII letters, digits or underscores.
 */
fun validCardName(name: String): Boolean = name.matches(Regex("[0-9A-Za-z_]{1,32}"))

fun useCardRecorder(state: CardUiState, phoneRecording: Boolean): Boolean =
    !phoneRecording && state.connectionReady &&
        state.info?.recording in listOf(0, 1, 2)

fun showCardRecorder(
    state: CardUiState,
    phoneRecording: Boolean,
    phoneOverride: Boolean,
    headsetConnected: Boolean
): Boolean = useCardRecorder(state, phoneRecording) && (
    state.info?.recording in listOf(1, 2) || (!phoneOverride && !headsetConnected)
)

fun showCardRecordingLost(state: CardUiState, phoneRecording: Boolean): Boolean =
    !phoneRecording && !state.connectionReady &&
        state.lastRecording in listOf(1, 2) && !state.unbindPending

/**
 * An automatic connection may be dropped for phone capture only while the card is doing nothing
 * for the user: no recording, stream, transfer, sync or OTA.
 */
fun canYieldAutomaticCardConnection(state: CardUiState): Boolean =
    (state.connecting || state.connected) && state.idle && !state.capturing &&
        state.transfer == null && state.info?.recording !in listOf(1, 2)

/**
 * The phone may capture only while the card holds no recording, stream, transfer, OTA or pending
 * connection.
 */
fun canStartPhoneCapture(state: CardUiState): Boolean =
    !state.connecting && !state.capturing && !state.ota.active && state.transfer == null &&
        state.info?.recording !in listOf(1, 2)
