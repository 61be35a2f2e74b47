package cn.draridex.jiyi

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat

data class HeadsetSelection(val address: String, val name: String) {
    /**
     * A usable address is compared case-insensitively. Otherwise the name or, from API 30, the
     * alias is compared. A SecurityException counts as no match.
     */
    fun matches(device: BluetoothDevice): Boolean = try {
        if (isUsableBluetoothAddress(address)) address.equals(device.address, true)
        else name == device.name || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && name == device.alias
    } catch (_: SecurityException) { false }

    /**
     * The addresses are compared only when both are usable. Otherwise the product name decides.
     */
    fun matches(device: AudioDeviceInfo): Boolean = if (isUsableBluetoothAddress(address) && isUsableBluetoothAddress(device.address)) {
        address.equals(device.address, true)
    } else name == device.productName.toString()
}

/** Bluetooth headset microphones: classic hands-free (SCO) and, from API 31, LE Audio headsets. */
fun isHeadsetAudioType(type: Int): Boolean =
    type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && type == AudioDeviceInfo.TYPE_BLE_HEADSET

/** The headset microphones the audio system currently offers as inputs. */
fun connectedRecordingHeadsets(context: Context): List<AudioDeviceInfo> =
    context.getSystemService(AudioManager::class.java)!!
        .getDevices(AudioManager.GET_DEVICES_INPUTS)
        .filter { isHeadsetAudioType(it.type) }

/**
 * Picks the headset a recording would use without asking: a connected hands-free device that also
 * offers a headset microphone comes first, then any connected hands-free device, then the first
 * headset microphone. Without BLUETOOTH_CONNECT on API 31+ only the audio inputs are used, since
 * the Bluetooth names and addresses cannot be read.
 */
fun automaticHeadset(
    context: Context,
    audioDevices: List<AudioDeviceInfo> = connectedRecordingHeadsets(context),
    bluetoothDevices: List<BluetoothDevice> = HeadsetConnections.devices.value
): HeadsetSelection? {
    val bluetoothReadable = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
    val candidates = if (bluetoothReadable) {
        bluetoothDevices.mapNotNull { device ->
            runCatching { HeadsetSelection(device.address.orEmpty(), device.name.orEmpty()) }.getOrNull()
        }
    } else emptyList()
    return candidates.firstOrNull { selection -> audioDevices.any(selection::matches) }
        ?: candidates.firstOrNull()
        ?: audioDevices.firstOrNull()?.let { HeadsetSelection(it.address.orEmpty(), it.productName.toString()) }
}
