/*
 * Merges scan callbacks into the state's device list, sorted by strongest signal first.
 */
package cn.draridex.jiyi

import com.tinnotech.penblesdk.entity.BleDevice

internal suspend fun AlbetoDeviceModel.bleScanResult(devices: List<BleDevice>) {
    if (!state.value.scanning) return
    // hits is keyed by serial, so repeats replace earlier entries and results accumulate across
    // callbacks.
    devices.filter { supportedAlbeto(it.serialNumber.orEmpty()) }.forEach { hits[it.serialNumber] = it }
    mutable.value = state.value.copy(scan = hits.values.map { device ->
        AlbetoDevice(
            serialNumber = device.serialNumber!!,
            name = device.name?.filterNot(Char::isISOControl)?.takeIf(String::isNotBlank)
                ?: if (device.serialNumber.startsWith("881")) "ALBETO NotePro" else "ALBETO NotePin S",
            rssi = device.rssi,
            bluetoothAddress = device.macAddress.orEmpty(),
        )
    }.sortedByDescending(AlbetoDevice::rssi))
}
