package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.ScanSettingsContent(
    scanning: Boolean,
    stopScan: () -> Unit,
    scan: () -> Unit,
    authorize: MutableState<Boolean>,
    cardState: State<CardUiState>,
    albetoState: State<AlbetoState>,
    legacyState: State<LegacyAlbetoState>,
    card: RecordingCardModel,
    official: AlbetoDeviceModel,
    direct: LegacyAlbetoModel,
    scanAttempted: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        modifier = Modifier.fillMaxWidth().padding(16.dp)
    ) {
        Text(
            stringResource(R.string.device_scan_hint),
            color = RecorderMuted,
            style = MaterialTheme.typography.bodyMedium
        )
        // Tapping toggles between stopping and starting a scan. The button is disabled unless the
        // card is idle and neither Albeto model is busy, so a scan cannot be started or stopped in
        // the middle of another operation.
        RecorderOutlinedButton(onClick = if (scanning) stopScan else scan, enabled = cardState.value.idle && !albetoState.value.busy && !legacyState.value.busy, modifier = Modifier.fillMaxWidth(), content = ScanButtonLabel(albetoState))
        if (scanning) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Connecting to a device ends any running scan first.
        val devices = recordingDeviceChoices(
            cardDevices = cardState.value.devices,
            officialDevices = albetoState.value.devices,
            legacyDevices = legacyState.value.devices,
            connectCard = { stopScan(); card.connect(it) },
            connectOfficial = { stopScan(); official.connect(it) },
            connectLegacy = { stopScan(); direct.connect(it) }
        )
        devices.forEach { device ->
            RecorderOutlinedButton(
                onClick = device.connect,
                enabled = device.supported,
                modifier = Modifier.fillMaxWidth(),
                label = { DeviceChoiceLabel(device) }
            )
            // Unsupported devices stay listed with their button disabled, and this note explains
            // why they cannot be chosen.
            if (!device.supported) {
                Text(
                    stringResource(R.string.albeto_legacy_unverified),
                    color = RecorderMuted
                )
            }
        }
        // The empty message appears only after a scan was attempted and has ended with no devices,
        // never on first display or while scanning.
        if (scanAttempted.value && !scanning && devices.isEmpty()) {
            Text(
                stringResource(R.string.card_scan_empty),
                color = RecorderMuted
            )
        }
        // Shown only while Albeto is unconfigured. Keying remember on authorize keeps one
        // AuthorizeClick across recompositions until the state holder changes.
        if (!albetoState.value.configured) RecorderSettingsRow(
            icon = R.drawable.ic_settings_shield,
            title = stringResource(R.string.albeto_authorize),
            enabled = !albetoState.value.busy,
            onClick = remember(authorize) { AuthorizeClick(authorize) }
        )
    }
}
