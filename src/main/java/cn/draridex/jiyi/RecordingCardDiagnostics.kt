/*
 * Builds and reads the error text shown for the recording card. cardFailureMessage puts a
 * diagnostic block after the reason: a marker line, then device, connection, BLE transport,
 * permission and adapter state, then the connection trace. cardErrorSummary and
 * cardNeedsPermissionHelp mostly read the text before that marker, and they also scan the
 * permission lines in the block, to pick a string resource for a short summary.
 */
package cn.draridex.jiyi

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.evmevel.sdk.SdkBleClient

internal const val CARD_DIAGNOSTIC_MARKER = "[Recording card diagnostics]"

/**
 * Help is needed if the text before the marker mentions "permission" in any letter case, or
 * contains the non-blank denied summary, or if the block has a permission line ending in false.
 */
internal fun cardNeedsPermissionHelp(message: String, deniedSummary: String): Boolean {
    val head = message.substringBefore(CARD_DIAGNOSTIC_MARKER)
    // The multiline regex matches whole lines like "permission BLUETOOTH_SCAN=false", with an
    // optional trailing carriage return, so it reads the block that cardFailureMessage writes.
    return head.contains("permission", ignoreCase = true) || (
        deniedSummary.isNotBlank() && head.contains(deniedSummary)
    ) || Regex("""(?m)^permission (BLUETOOTH_CONNECT|BLUETOOTH_SCAN|LOCATION)=false\r?$""")
        .containsMatchIn(message)
}

/**
 * Order of checks: exact location-permission text, then the permission checks, then exact matches
 * against known messages, then the stored summary resource, then a generic resource chosen by
 * connectionFailure.
 */
internal fun cardErrorSummary(context: Context, state: CardUiState): Int {
    // The text is trimmed before the marker, so an appended block does not stop an exact match.
    val error = state.error.substringBefore(CARD_DIAGNOSTIC_MARKER).trim()
    if (error == context.getString(R.string.card_location_permission_denied)) {
        return R.string.card_location_permission_denied
    }
    if (cardNeedsPermissionHelp(state.error, context.getString(R.string.card_permission_denied))) {
        return R.string.card_permission_denied
    }
    listOf(
        R.string.card_bluetooth_off,
        R.string.card_bluetooth_unavailable,
        R.string.card_location_required,
        R.string.card_connect_timeout,
        R.string.recording_own_card_only,
        R.string.card_stop_before_change,
        R.string.card_setting_not_applied,
        R.string.card_bound_elsewhere,
        R.string.card_language_save_failed,
        R.string.card_native_unavailable,
    ).firstOrNull { error == context.getString(it) }?.let { return it }
    // An errorSummaryRes of 0 means no summary was stored.
    return state.errorSummaryRes.takeIf { it != 0 }
        ?: if (state.connectionFailure) R.string.card_bluetooth_connection_problem else R.string.ux_card_error
}

internal fun cardFailureMessage(
    context: Context,
    state: CardUiState,
    trace: CardConnectionTrace,
    reason: String,
    disconnectStatus: Int? = null,
): String {
    // A reason that already has the marker is not wrapped again, so only the disconnect status is
    // added and no second block appears.
    if (reason.contains(CARD_DIAGNOSTIC_MARKER)) return reason.appendDisconnectStatus(disconnectStatus)
    return buildString {
        appendLine(reason)
        appendLine()
        appendLine(CARD_DIAGNOSTIC_MARKER)
        appendLine("app=1.1.30/94")
        appendLine("phone=${Build.MANUFACTURER} ${Build.MODEL}; Android=${Build.VERSION.RELEASE}; API=${Build.VERSION.SDK_INT}")
        appendLine("abis=${Build.SUPPORTED_ABIS.joinToString()}")
        // Only the last five characters of the address are written.
        appendLine("device=${state.device?.name.orEmpty()}; rssi=${state.device?.rssi}; address=…${state.device?.address?.takeLast(5).orEmpty()}")
        appendLine("connected=${state.connected}; connecting=${state.connecting}; binding_conflict=${state.needsRebind}")
        appendLine("ble_transport=${SdkBleClient.diagnostics()}")
        // From API 31 Bluetooth scanning and connecting use their own runtime permissions, and
        // older releases need fine location to scan.
        if (Build.VERSION.SDK_INT >= 31) {
            appendLine("permission BLUETOOTH_CONNECT=${context.hasPermission(Manifest.permission.BLUETOOTH_CONNECT)}")
            appendLine("permission BLUETOOTH_SCAN=${context.hasPermission(Manifest.permission.BLUETOOTH_SCAN)}")
        } else {
            appendLine("permission LOCATION=${context.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)}")
        }
        // Any exception while reading adapter state, or a missing manager or adapter, gives null,
        // which is printed as "null".
        appendLine("bluetooth_enabled=${runCatching { context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled }.getOrNull()}")
        disconnectStatus?.let { appendLine("disconnect_status=$it") }
        append(trace.snapshot())
    }
}

private fun String.appendDisconnectStatus(status: Int?): String =
    if (status == null) this else "$this\ndisconnect_status=$status"

private fun Context.hasPermission(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
