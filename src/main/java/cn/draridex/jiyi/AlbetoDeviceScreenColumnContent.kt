/*
 * Renders the body of the Albeto recorder card: the device name, a status line, setup and progress
 * hints, action buttons and the list of devices found by a scan. Every value is read from the
 * current AlbetoState snapshot. Each button either forwards to an AlbetoDeviceModel method or to
 * the passed-in scan callback. Buttons are disabled while another device is active, while busy or
 * during a download, so the model only receives commands the current state permits.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AlbetoDeviceScreenColumnContent(state: State<AlbetoState>,
                                                        model: AlbetoDeviceModel,
                                                        scan: () -> Unit,
                                                        otherDeviceActive: Boolean,
                                                        setup: MutableState<Boolean>) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text(text = state.value.device?.name ?: stringResource(R.string.albeto_title), style = MaterialTheme.typography.titleMedium)
        // Status priority is connecting, then connected, then scanning; for example,
        // connecting=true together with connected=true still shows the authenticating text.
        Text(text = stringResource(
                if (state.value.connecting) R.string.albeto_authenticating else
                    if (state.value.connected) R.string.card_connected else
                        if (state.value.scanning) R.string.card_scanning else R.string.card_not_connected
            ), color = recorderMuted)
        if (!state.value.configured) Text(text = stringResource(R.string.albeto_setup_hint))
        if (state.value.connecting || state.value.busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Scan and setup appear only while neither connected nor connecting; otherwise
            // disconnect, and sync once connected, take their place.
            if (!state.value.connected && !state.value.connecting) {
                // While scanning the main button stops the scan instead of starting one
                RecorderButton(action = if (state.value.scanning) { { model.stopScan() } } else scan, enabled = state.value.configured && !otherDeviceActive && !state.value.busy, text = {
                    Text(text = stringResource(if (state.value.scanning) R.string.card_stop_scan else R.string.card_scan))
                })
                RecorderTextButton(action = { model.openSetup() }, enabled = !state.value.scanning && !state.value.busy, text = { Text(text = stringResource(R.string.albeto_setup)) })
            } else {
                // Disconnecting is blocked while a download is in progress, that is, while
                // downloading is non-null.
                RecorderTextButton(action = { model.disconnect() }, enabled = state.value.downloading == null, text = { Text(text = stringResource(R.string.card_disconnect)) })
                if (state.value.connected) RecorderOutlinedButton(action = { model.sync() }, enabled = state.value.canCommand, text = { Text(text = stringResource(R.string.albeto_sync)) })
            }
        }
        // This hint shows only when nothing has been found yet and no scan or connection is
        // underway.
        if (state.value.devices.isEmpty() && !state.value.scanning && !state.value.connected) Text(text = stringResource(R.string.albeto_scan_hint))
        // Found devices are listed only before a connection; tapping a row does nothing while
        // another device is active, although the row stays tappable.
        if (!state.value.connected && !state.value.connecting) state.value.devices.forEach { dev -> RecorderSettingsRow(iconRes = R.drawable.ic_nav_record, title = dev.name, description = "${dev.sn} · ${dev.rssi} dBm", action = { if (!otherDeviceActive) model.connect(dev) }) }
    }
}
