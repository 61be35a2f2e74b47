package cn.draridex.jiyi

import android.bluetooth.BluetoothDevice
import android.media.AudioDeviceInfo
import android.os.Build

data class HeadsetSelection(val address: String, val name: String) {
    /**
     * A usable address is compared case-insensitively. Otherwise the name or, from API 30, the
     * alias is compared. A SecurityException counts as no match.
     */
    fun matches(device: BluetoothDevice): Boolean = try {
        if (address.isUsableBluetoothAddress()) address.equals(device.address, true)
        else name == device.name || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && name == device.alias
    } catch (_: SecurityException) { false }

    /**
     * The addresses are compared only when both are usable. Otherwise the product name decides.
     */
    fun matches(device: AudioDeviceInfo): Boolean = if (address.isUsableBluetoothAddress() && device.address.isUsableBluetoothAddress()) {
        address.equals(device.address, true)
    } else name == device.productName.toString()
}
