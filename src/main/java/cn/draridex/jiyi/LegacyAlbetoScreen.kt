/*
 * Renders the connection screen for a recorder driven by a LegacyAlbetoModel, recomposing from the
 * model's state flow. When disconnected it shows a connect panel. When connected it shows a device
 * console, controls and device files instead. Local files are always shown. The flags for the
 * stop-confirmation and identity dialogs are local to the screen, and the model is destroyed when
 * the screen leaves composition.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import java.io.File

@Composable
fun LegacyAlbetoScreen(model: LegacyAlbetoModel, otherDeviceActive: Boolean, onBack: () -> Unit, onImport: (File) -> Unit) {
    val state by model.state.collectAsState()
    val scan = rememberCardPermission(model::scan, model::error)
    var stopConfirmation by remember { mutableStateOf(false) }
    var identityDetails by remember { mutableStateOf(false) }
    // A missing device or advertisement leaves the serial and firmware blank instead of failing.
    if (identityDetails) { RecorderHelpDialog(stringResource(R.string.card_identity), "SN: ${state.device?.advertisement?.serial.orEmpty()}\n" + stringResource(R.string.albeto_firmware, state.device?.advertisement?.firmware.orEmpty()), { identityDetails = false }) }
    RecorderErrorEffect("albeto-direct", state.error, stringResource(R.string.ux_card_error), { model.error("") })
    BackHandler(onBack = onBack)
    // Keyed on Unit, so this registers once and runs destroy only when the whole screen is
    // disposed, not on recomposition.
    DisposableEffect(Unit) { onDispose { model.destroy() } }
    // Poll the recorder every 15 seconds while it stays connected
    LaunchedEffect(state.connected) { while (state.connected) { delay(15_000); if (model.state.value.canCommand) model.poll() } }
    // Confirming closes the dialog before calling stopAndSettings. Cancelling or dismissing only
    // closes it.
    if (stopConfirmation) RecorderAlertDialog({ stopConfirmation = false }, { RecorderTextButton({ stopConfirmation = false; model.stopAndSettings() }) { Text(stringResource(R.string.card_stop_confirm_action)) } }, { Text(stringResource(R.string.card_stop_confirm_title)) }, { Text(stringResource(R.string.card_stop_confirm_body)) }, { RecorderTextButton({ stopConfirmation = false }) { Text(stringResource(R.string.card_stop_confirm_cancel)) } })
    RecorderDetailPage(stringResource(R.string.card_title), onBack = onBack) {
        if (otherDeviceActive) Text(stringResource(R.string.albeto_other_active), color = MaterialTheme.colorScheme.error)
        if (state.connected) {
            // If the device or its name is missing, the card title stands in as the console
            // heading.
            RecordingDeviceConsole(state.device?.name ?: stringResource(R.string.card_title), stringResource(R.string.card_connected), state.battery, false, state.free, state.total, state.canCommand, !state.busy, { model.poll() }, model::disconnect, { identityDetails = true })
        } else RecorderSettingsGroup(stringResource(R.string.card_connect_title)) {
            ConnectPanel(model, scan, otherDeviceActive, state)
        }
        // The controls panel only raises the confirmation flag, so stopping always passes through
        // the dialog above.
        if (state.connected) RecorderSettingsGroup(stringResource(R.string.card_controls)) { ControlsPanel(state, model) { stopConfirmation = true } }
        if (state.connected) RecorderSettingsGroup(stringResource(R.string.albeto_device_files)) { FilesPanel(state, model) }
        RecorderSettingsGroup(stringResource(R.string.albeto_local_files)) { LocalFilesPanel(state, onImport) }
    }
}
