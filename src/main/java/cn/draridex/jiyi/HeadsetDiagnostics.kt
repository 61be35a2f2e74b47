/*
 * Builds the text shown when sending audio through a headset fails: the error's own message, then
 * a marked block of device, permission, Bluetooth and audio-route state. Each probe runs through
 * readSafely, so a system call that throws becomes text instead of ending the report.
 */
package cn.draridex.jiyi

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Starts every diagnostics block, and headsetFailureMessage checks for it to recognise a report
 * that is already built.
 */
const val HEADSET_DIAGNOSTIC_MARKER = "[Bluetooth diagnostics]"

fun headsetFailureMessage(context: Context, stage: String, error: Throwable): String {
    // A message that already carries the marker is returned unchanged, so reporting the same
    // failure twice does not stack two blocks.
    if (error.message?.contains(HEADSET_DIAGNOSTIC_MARKER) == true) {
        return error.message.orEmpty()
    }
    val manager = context.getSystemService(AudioManager::class.java)!!
    // A failure while picking the headset is swallowed, and the resulting null prints as the
    // automatic/unavailable placeholder.
    val selected = runCatching { automaticHeadset(context) }.getOrNull()
    val diagnostics = buildString {
        appendLine(HEADSET_DIAGNOSTIC_MARKER)
        appendLine("stage=$stage")
        appendLine("app=1.1.30/94; phone=${Build.MANUFACTURER} ${Build.MODEL}; Android=${Build.VERSION.RELEASE}, API=${Build.VERSION.SDK_INT}")
        appendLine("selected=${selected?.name ?: "<automatic / unavailable>"}; address=${formatAddress(selected?.address.orEmpty())}")
        appendLine("permission RECORD_AUDIO=${ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED}")
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older systems leave this
        // line out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appendLine("permission BLUETOOTH_CONNECT=${ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED}")
        }
        appendLine("Bluetooth enabled=${readSafely { context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled }}")
        appendLine("HFP connected=${readSafely { BluetoothAdapter.getDefaultAdapter()?.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED }}")
        appendLine("audio mode=${readSafely { manager.mode }}; SCO_requested=${readSafely { manager.isBluetoothScoOn }}")
        // Inputs are cut to eight entries, while outputs are filtered to headset-type devices
        // only.
        appendLine("audio inputs=${readSafely { manager.getDevices(AudioManager.GET_DEVICES_INPUTS).take(8).map(::describeDevice) }}")
        appendLine("audio outputs=${readSafely { manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { isHeadsetAudioType(it.type) }.map(::describeDevice) }}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            appendLine("communication candidates=${readSafely { manager.availableCommunicationDevices.map(::describeDevice) }}")
            appendLine("communication current=${readSafely { manager.communicationDevice?.let(::describeDevice) }}")
        }
        appendLine("error=${error.javaClass.name}: ${error.message}")
        error.cause?.let { cause -> appendLine("cause=${cause.javaClass.name}: ${cause.message}") }
    }
    // The localized error text comes first, or a generic resource string when it is absent, then a
    // blank line and the block.
    return (error.localizedMessage ?: context.getString(R.string.headset_route_failed)) +
        "\n\n" +
        diagnostics
}

// Evaluates a probe; failures are rendered as text and the result is capped in length.
private inline fun readSafely(block: () -> Any?): String {
    // A null result still prints as "null" because toString is called on the nullable value, and a
    // thrown error's text takes priority over any value.
    val result = runCatching { block().toString() }
    return result.exceptionOrNull()?.let { "${it.javaClass.simpleName}: ${it.message}" }
        .orEmpty()
        .ifEmpty { result.getOrNull().orEmpty() }
        .take(1_200)
}

/**
 * When isUsableBluetoothAddress accepts it, only the last five characters show, so
 * 00:11:22:33:44:55 becomes …44:55; other values print as they are, and blank ones as <empty>.
 */
private fun formatAddress(address: String): String =
    if (isUsableBluetoothAddress(address))
        "…${address.takeLast(5)}"
    else address.ifBlank { "<empty>" }

private fun describeDevice(device: AudioDeviceInfo): String =
    "id=${device.id}, type=${device.type}, name=${device.productName}, address=${formatAddress(device.address)}"
