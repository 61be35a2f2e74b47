/*
 * Renders the recorder screen, driven entirely by the StateFlow in AlbetoDeviceModel: every branch
 * reads one snapshot of state, and every button hands control back to a model method such as scan,
 * download, stop or disconnectNow. Local remember flags decide which of three dialogs (setup, stop
 * confirmation, identity details) is shown above the page. Two DisposableEffects tie the model and
 * the window to composition: leaving the screen cancels model work, and an active download keeps
 * the display awake. AlbetoSetupDialog collects a token and a domain and passes them to
 * setCredentials before clearing any error.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun AlbetoDeviceScreen(
    model: AlbetoDeviceModel,
    otherDeviceActive: Boolean,
    onBack: () -> Unit,
    onImport: (File) -> Unit,
) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // scan is the action that rememberCardPermission builds from model::scan and model::error.
    // Only the Connect notice calls it, never model.scan directly.
    val scan = rememberCardPermission(model::scan, model::error)
    var showSetup by remember { mutableStateOf(false) }
    var showStop by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    if (showDetails) {
        RecorderHelpDialog(
            stringResource(R.string.card_identity),
            "SN: ${state.device?.sn.orEmpty()}\n${stringResource(R.string.albeto_firmware, state.firmware.ifBlank { "—" })}",
        ) { showDetails = false }
    }
    RecorderErrorEffect("albeto-official", state.error, stringResource(R.string.ux_card_error), model::clearError)

    BackHandler(false, onBack)
    // Keyed on Unit, so onDispose runs once, when the screen leaves composition, and cancels any
    // scan or transfer the model still has running.
    DisposableEffect(Unit) { onDispose { model.cancel() } }
    // Keeps the screen on while a download runs, restoring the previous flag afterwards.
    DisposableEffect(state.downloading != null) {
        val window = (context as? Activity)?.window
        val keep = state.downloading != null
        // Records whether the flag was already on, so onDispose clears only a flag this effect
        // added. With no Activity window it defaults to true, and nothing is cleared.
        val preserved = window?.attributes?.let { it.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 } ?: true
        if (keep) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose { if (keep && !preserved) window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
    }

    if (showSetup) AlbetoSetupDialog(model) { showSetup = false }
    if (showStop) RecorderAlertDialog(
        onDismiss = { showStop = false },
        confirmButton = {
            RecorderTextButton(onClick = { model.stop(); showStop = false }) { Text(stringResource(R.string.card_stop)) }
        },
        title = { Text(stringResource(R.string.card_stop_title)) },
        text = { Text(stringResource(R.string.card_stop_body)) },
        dismissButton = { RecorderTextButton(onClick = { showStop = false }) { Text(stringResource(R.string.web_cancel)) } },
    )

    RecorderDetailPage(title = stringResource(R.string.card_title), onBack = onBack) {
        if (otherDeviceActive) Text(stringResource(R.string.albeto_other_active), color = MaterialTheme.colorScheme.error)
        // The console's command buttons are disabled while a download is running, because the idle
        // argument is state.downloading == null.
        if (state.connected) RecordingDeviceConsole(
            state.device?.name ?: stringResource(R.string.albeto_title), stringResource(R.string.card_connected),
            state.battery, state.charging, state.free, state.total,
            state.canCommand, state.downloading == null, model::startDevice, model::stopDevice, { showDetails = true },
        ) else RecorderSettingsGroup(stringResource(R.string.card_connect_title)) {
            if (state.scanning) InlineProgress(stringResource(R.string.albeto_connecting))
            // A credential failure takes priority over the generic setup prompt. That prompt
            // appears only while the device is not connected, not scanning and not yet discovered.
            if (state.credentialFailure) InlineNotice(stringResource(R.string.albeto_credential_failed), actionLabel = stringResource(R.string.card_setup)) { showSetup = true }
            else if (!state.connected && !state.scanning && !state.discovered) InlineNotice(stringResource(R.string.albeto_connect_title), actionLabel = stringResource(R.string.card_setup)) { showSetup = true }
            if (state.connected) InlineNotice(stringResource(R.string.card_connected), actionLabel = stringResource(R.string.card_disconnect)) { model.disconnectNow() }
            else if (!state.scanning && !otherDeviceActive) InlineNotice(stringResource(R.string.albeto_connect_title), actionLabel = stringResource(R.string.card_connect)) { scan() }
            if (!state.connected) RecorderSettingRow(stringResource(R.string.web_cancel), description = stringResource(R.string.albeto_connect_title), enabled = state.scanning, onClick = model::cancel)
        }


        if (state.connected) RecorderSettingsGroup(stringResource(R.string.card_controls)) {
            InlineNotice(stringResource(R.string.bt_wake_off_hint))
            // The upgrade row exists only when the model reports a latest version. Release notes
            // are joined one per line, and a missing list gives an empty description.
            if (state.firmwareUpdate?.latestVersion != null) {
                RecorderSettingRow(stringResource(R.string.recorder_upgrade, state.firmwareUpdate?.latestVersion ?: ""), state.firmwareUpdate?.releaseNotes?.joinToString("\n").orEmpty(), onClick = model::upgrade)
                if (state.firmwareUpdate?.requiresBinding == true) InlineNotice(stringResource(R.string.albeto_binding_warning))
            }
            RecorderSettingRow(stringResource(R.string.card_stop), stringResource(R.string.card_stop_body)) { showStop = true }
        }
        if (state.saved.isNotEmpty()) RecorderSettingsGroup(stringResource(R.string.albeto_saved)) {
            state.saved.forEach { RecorderSettingRow(it.title, it.source.absolutePath) }
        }
        if (state.connected) RecorderSettingsGroup(stringResource(R.string.albeto_device_files)) {
            state.deviceFiles.forEach {
                // Turns the session id bytes into lowercase hex, two characters per byte. The 0xff
                // mask stops sign extension, so byte -1 becomes "ff" rather than "ffffffff", and
                // byte 10 becomes "0a".
                val sessionId = it.sessionId.toList()
                    .joinToString("") { value -> "%02x".format(value.toInt() and 0xff) }
                RecorderSettingRow(
                    it.displayName,
                    stringResource(R.string.import_size, it.expectedBytes),
                    enabled = state.downloading == null,
                    onClick = { model.download(sessionId) },
                )
            }
            state.result?.let { InlineNotice(it) }
        }
        RecorderSettingsGroup(stringResource(R.string.albeto_local_files)) {
            Text(
                stringResource(R.string.albeto_local_hint),
                modifier = Modifier.padding(16.dp),
            )
            // Local files are handed to onImport rather than to the model, so the caller decides
            // how an import proceeds.
            state.localFiles.forEach { file ->
                RecorderSettingRow(file.nameWithoutExtension, file.absolutePath) { onImport(file) }
            }
        }
    }
}

@Composable
private fun AlbetoSetupDialog(model: AlbetoDeviceModel, onClose: () -> Unit) {
    // The token always starts empty, so a stored token is never shown back. The domain starts from
    // model.domain each time the dialog is composed afresh.
    var token by remember { mutableStateOf("") }
    var domain by remember { mutableStateOf(model.domain) }
    val context = LocalContext.current
    // Save stores the credentials first, then clears the model error, so any credential-failure
    // notice disappears once the dialog closes.
    RecorderAlertDialog(
        onDismiss = onClose,
        confirmButton = {
            RecorderTextButton(onClick = {
                model.setCredentials(token, domain)
                model.clearError()
                onClose()
            }, enabled = validAlbetoToken(token.trim())) { Text(stringResource(R.string.save)) }
        },
        title = { Text(stringResource(R.string.albeto_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.albeto_token_hint))
                OutlinedTextField(
                    value = token,
                    onValueChange = { token = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    label = { Text(stringResource(R.string.albeto_token_label)) },
                )
                Text(stringResource(R.string.albeto_domain))
                // selectableGroup together with per-row selectable and Role.RadioButton lets
                // accessibility services treat the domains as one single-choice set.
                Column(Modifier.selectableGroup()) {
                    albetoDomains.forEach { value ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(domain == value, role = Role.RadioButton) { domain = value }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null because the whole Row, at least 48dp tall, handles
                            // the tap. The button itself only shows the selection.
                            RadioButton(domain == value, null)
                            Spacer(Modifier.width(8.dp))
                            Text(value, Modifier.weight(1f))
                        }
                    }
                }
                RecorderTextButton(onClick = { context.openUrl(albetoPortalUrl) }) { Text(stringResource(R.string.albeto_portal)) }
                // Disconnecting also clears the model error and closes the dialog, without saving
                // any token or domain that was typed.
                RecorderTextButton(onClick = {
                    model.disconnectNow(); model.clearError(); onClose()
                }, role = RecorderActionRole.DANGER) { Text(stringResource(R.string.card_disconnect)) }
            }
        },
        dismissButton = { RecorderTextButton(onClick = onClose) { Text(stringResource(R.string.web_cancel)) } },
    )
}
