/*
 * Builds the legacy ALBETO settings panel as a composable ColumnScope lambda, rereading the screen
 * state through legacyAlbetoScreenState(state) at each check so each branch reflects the current
 * snapshot. While connected or connecting, the panel offers disconnect and state-query buttons.
 * Otherwise it offers a scan toggle and one connect button per discovered device. The
 * otherDeviceActive flag disables scanning and connecting so this panel cannot start a session
 * while another device is in use.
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
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

private class LegacyAlbetoSettingsContent(
    private val model: LegacyAlbetoModel,
    private val scan: () -> Unit,
    private val otherDeviceActive: Boolean,
    private val state: State<LegacyAlbetoState>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = legacyAlbetoScreenState(state).device?.name ?: "ALBETO Note",
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                text = when {
                    // The branches are checked in order, so connecting wins over connected, and
                    // scanning is shown only when neither is set.
                    legacyAlbetoScreenState(state).connecting -> stringResource(R.string.albeto_authenticating)
                    legacyAlbetoScreenState(state).connected -> stringResource(R.string.card_connected)
                    legacyAlbetoScreenState(state).scanning -> stringResource(R.string.card_scanning)
                    else -> stringResource(R.string.card_not_connected)
                }
            )
            // The bar also appears while busy, so it can show during an established connection and
            // not only during authentication.
            if (legacyAlbetoScreenState(state).connecting || legacyAlbetoScreenState(state).busy) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Connecting counts here too, which offers the disconnect button while authentication
            // is still under way.
            if (legacyAlbetoScreenState(state).connected || legacyAlbetoScreenState(state).connecting) {
                Row {
                    RecorderTextButton(
                        onClick = LegacyAlbetoConnectClick(model),
                        text = { RecorderButtonLabel(R.string.albeto_disconnect) }
                    )
                    // The state query appears only once fully connected, and it stays disabled
                    // until canCommand is true.
                    if (legacyAlbetoScreenState(state).connected) {
                        RecorderOutlinedButton(
                            onClick = LegacyAlbetoCommandClick(model),
                            enabled = legacyAlbetoScreenState(state).canCommand,
                            text = { RecorderButtonLabel(R.string.albeto_get_state) }
                        )
                    }
                }
            } else {
                // One button serves both roles: while scanning it stops the scan through the
                // model; otherwise it runs the caller's scan callback.
                val scanAction = if (legacyAlbetoScreenState(state).scanning) LegacyAlbetoStopScan(model) else scan
                RecorderButton(
                    onClick = scanAction,
                    enabled = !otherDeviceActive
                ) { LegacyAlbetoRecorderIcon(state, modifier = Modifier) }
            }
            if (!legacyAlbetoScreenState(state).connected && !legacyAlbetoScreenState(state).connecting) {
                // Each device button is enabled only when no other device is active and its
                // advertisement is supported.
                legacyAlbetoScreenState(state).devices.forEach { device ->
                    RecorderOutlinedButton(
                        onClick = { model.connect(device) },
                        enabled = !otherDeviceActive && device.advertisement.supported()
                    ) { Text(device.name.orEmpty()) }
                    // Devices whose advertisement is not recognised get a warning below their button
                    if (!device.advertisement.supported()) {
                        Text(stringResource(R.string.albeto_legacy_unverified))
                    }
                }
            }
            // Only connected is checked here, so the hint also shows while connecting if no
            // devices have been found.
            if (!legacyAlbetoScreenState(state).connected && legacyAlbetoScreenState(state).devices.isEmpty()) {
                Text(stringResource(R.string.albeto_scan_hint), color = recorderMuted)
            }
        }
    }
}
