/*
 * Composable row content that shows one device's name, advertised firmware and signal strength as
 * a single line of text.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class DeviceSummary(
    private val device: LegacyAlbetoDevice,
) {
    @Composable
    fun RowScope.Content() {
        // The rssi value is printed as it is, followed by dBm, so -60 shows as "-60 dBm".
        Text("${device.name} · ${device.advertisement.firmware} · ${device.rssi} dBm")
    }
}
