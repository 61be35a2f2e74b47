/*
 * Draws a row of small link-status icons: Bluetooth always, Wi-Fi only when its state is supplied,
 * each tinted and described by whether that link is connected.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun RecordingConnectionIcons(
    bluetoothConnected: Boolean,
    wifiConnected: Boolean? = null
) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        // The description string follows the state so screen readers announce it; disconnected
        // icons use the muted colour at 45% opacity.
        Icon(
            painterResource(R.drawable.ic_console_bluetooth),
            stringResource(if (bluetoothConnected) R.string.card_connected else R.string.card_not_connected),
            Modifier.size(16.dp),
            if (bluetoothConnected) recorderAccent else recorderMuted.copy(alpha = .45f)
        )
        // A null wifiConnected leaves the Wi-Fi icon out entirely, rather than showing it as
        // disconnected.
        if (wifiConnected != null) Icon(
            painterResource(R.drawable.ic_console_wifi),
            stringResource(if (wifiConnected) R.string.card_wifi_connected else R.string.card_wifi_not_connected),
            Modifier.size(16.dp),
            if (wifiConnected) recorderAccent else recorderMuted.copy(alpha = .45f)
        )
    }
}
