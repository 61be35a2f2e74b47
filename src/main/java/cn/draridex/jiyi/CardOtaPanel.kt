/*
 * Renders the firmware-update panel for a card, driven by the OTA part of CardUiState plus the
 * app-wide RecordingState flow. String stage and failure codes from that state are mapped to
 * resource texts, a progress bar and a battery warning. User actions go back only through
 * model.checkFirmware, model.upgradeFirmware and model.dismissOtaFailure. Installing takes two
 * steps: the install button only sets the local confirm flag, and the dialog's own button then
 * calls upgradeFirmware.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun CardOtaPanel(state: CardUiState, model: RecordingCardModel) {
    val ota = state.ota
    val recordingSnapshot by RecordingState.state.collectAsState()
    val context = LocalContext.current
    // Held with remember, so it survives recomposition but resets when the panel leaves
    // composition; it only decides whether the dialog is shown.
    var confirm by remember { mutableStateOf(false) }
    // A blank failure gives an empty message through orEmpty, and any unrecognised non-blank code
    // falls back to the generic device-failed text, so "xyz" shows card_ota_device_failed. Every
    // message gets the same two format arguments, 30 and "%", whether or not its resource uses
    // them.
    RecorderErrorEffect(
        "card-ota",
        ota.failure,
        ota.failure.takeIf { it.isNotBlank() }?.let {
            context.getString(
                when (it) {
                    "interrupted" -> R.string.card_ota_interrupted
                    "timeout" -> R.string.card_ota_timeout
                    "battery" -> R.string.card_ota_battery
                    "recording" -> R.string.card_ota_stop
                    "protection" -> R.string.card_ota_protection_failed
                    "version" -> R.string.card_ota_version_failed
                    "check" -> R.string.card_ota_check_failed
                    "unsupported" -> R.string.card_ota_unsupported
                    "same" -> R.string.card_ota_same
                    "package" -> R.string.card_ota_unknown_package
                    "model" -> R.string.card_ota_model_mismatch
                    "file" -> R.string.card_ota_bad_file
                    "download" -> R.string.card_ota_download_failed
                    else -> R.string.card_ota_device_failed
                },
                30,
                "%"
            )
        }.orEmpty(),
        onConsumed = model::dismissOtaFailure,
        titleRes = R.string.card_ota_failed
    )
    val device = state.device
    // Keyed on the device address and canCommand, so it reruns when another card connects or
    // commands become allowed; it starts a check only from "idle", so a running or finished stage
    // is never restarted.
    LaunchedEffect(device?.address, state.canCommand) {
        if (state.canCommand && ota.stage == "idle") model.checkFirmware()
    }
    Text(
        stringResource(R.string.card_ota_remote_hint, 30, "%"),
        style = MaterialTheme.typography.bodySmall,
        color = recorderMuted
    )
    if (!ota.name.isNullOrBlank()) {
        Text(
            stringResource(
                R.string.card_ota_file,
                ota.name,
                ota.version,
                fileSizeText(ota.total)
            )
        )
    }
    // Stages with no text here, such as "idle" or "ready", map to 0, and the guard below then
    // shows no status line.
    val status = when (ota.stage) {
        "checking" -> R.string.card_ota_checking
        "current" -> R.string.card_ota_latest
        "loading" -> R.string.card_ota_loading
        "prepare" -> R.string.card_ota_preparing
        "transfer" -> R.string.card_ota_transferring
        "downloading" -> R.string.card_ota_downloading
        "verify" -> R.string.card_ota_verifying
        "reboot" -> R.string.card_ota_rebooting
        "connect" -> R.string.card_ota_preparing
        "success" -> R.string.card_ota_success
        "failed" -> R.string.card_ota_failed
        "unavailable" -> R.string.card_ota_no_release
        else -> 0
    }
    if (status != 0) Text(stringResource(status))
    if (ota.active || ota.checking) {
        // A determinate bar appears only once bytes have arrived during transfer or download;
        // every other active or checking moment gets an indeterminate bar.
        if (ota.stage in setOf("transfer", "downloading") && ota.received > 0L) {
            // With received 512 and total 2048 the bar shows 0.25; a total of 0 is coerced to 1,
            // and the clamp keeps a received count above total at a full bar.
            val progress = remember(ota) { { (ota.received.toFloat() / ota.total.coerceAtLeast(1L)).coerceIn(0f, 1f) } }
            LinearProgressIndicator(progress, Modifier.fillMaxWidth())
            Text(
                stringResource(
                    if (ota.stage == "downloading") R.string.card_ota_download_progress
                    else R.string.card_ota_progress,
                    fileSizeText(ota.received),
                    fileSizeText(ota.total)
                )
            )
        } else LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    val info = state.info
    val batteryReady = cardOtaBatteryReady(info?.battery)
    // Hidden while an update or check runs, and when the current failure is already "battery",
    // because the failure dialog then carries the same text.
    if (state.connected && !ota.active && !ota.checking && !batteryReady && ota.failure != "battery") {
        Text(
            stringResource(R.string.card_ota_battery, 30, "%"),
            color = MaterialTheme.colorScheme.error
        )
    }
    // Info must report recording == 0, so while info is null this is false and neither button is
    // enabled.
    val noActivity = !recordingSnapshot.isRecording && !recordingSnapshot.isPreparing &&
        state.canCommand && !ota.checking && info?.recording == 0 && state.transfer == null &&
        !state.capturing
    // Install is offered only from "ready" or after "failed", which allows a retry, and only when
    // a package name is known.
    val install = batteryReady && noActivity && !ota.name.isNullOrBlank() && ota.stage in setOf("ready", "failed")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Same as noActivity except that it ignores the local RecordingState and battery, and also
        // requires no active update.
        val check = state.canCommand && !ota.checking && !ota.active &&
            info?.recording == 0 && state.transfer == null && !state.capturing
        RecorderOutlinedButton({ model.checkFirmware() }, Modifier.fillMaxWidth(), check) {
            Text(stringResource(R.string.card_ota_check))
        }
        RecorderButton(
            { confirm = true },
            Modifier.fillMaxWidth(),
            install
        ) { Text(stringResource(R.string.card_ota_install)) }
    }
    if (!state.connected && !ota.active) Text(stringResource(R.string.card_ota_connect), color = recorderMuted)
    if (confirm) {
        // The confirm button re-reads install, so it disables itself if conditions change while
        // the dialog is open; confirm is cleared first so the dialog closes as the upgrade starts.
        RecorderAlertDialog(
            { confirm = false },
            confirmButton = {
                RecorderTextButton(
                    {
                        confirm = false
                        model.upgradeFirmware()
                    },
                    enabled = install
                ) { Text(stringResource(R.string.card_ota_install)) }
            },
            title = { Text(stringResource(R.string.card_ota_install)) },
            dismissButton = {
                RecorderTextButton({ confirm = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            text = { Text(stringResource(R.string.card_ota_confirm, ota.version)) }
        )
    }
}
