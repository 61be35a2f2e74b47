/*
 * The recording card screen. One page key chooses what is shown: "" is home (connection, compact
 * sync, language banner, status), "more" lists the card's settings pages, "sync" holds the sync
 * settings and recent files, "all" lists every file, "settings", "manage" and "membership" are the
 * device, management and membership pages, "advanced" leads to "files" and "stream". The page key,
 * the confirm request and the help flag live in states that the row and action classes beside
 * this file read and write through the small helpers below.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Reading page.value while composing makes the caller recompose whenever the page key changes. The
 * screen uses it both for the key it draws and, at press time, for back navigation.
 */
internal fun readPage(page: MutableState<String>): String = page.value

/**
 * Assigning the key recomposes the screen onto the new page. Because page comes from
 * rememberSaveable, the key is kept when the activity is recreated.
 */
internal fun writePage(page: MutableState<String>, key: String) {
    page.value = key
}

/**
 * Does the same as writePage. The home status panel uses it to jump straight to "manage".
 */
internal fun openRecorderPage(page: MutableState<String>, key: String) {
    page.value = key
}

/**
 * Returns the value the State holds at the moment of the call. Called during composition, it
 * subscribes the caller to later changes.
 */
internal fun uiState(state: State<CardUiState>): CardUiState = state.value

/**
 * Returns exactly what uiState returns for the same State.
 */
internal fun cardUiState(state: State<CardUiState>): CardUiState = state.value

/**
 * Setting true makes the screen draw the binding help dialog; the dialog's close callback sets it
 * back to false.
 */
internal fun setIdentityHelp(identityHelp: MutableState<Boolean>, visible: Boolean) {
    identityHelp.value = visible
}

// Stores a request for the confirmation dialog; the dialog runs action only if the user agrees.
internal fun ask(confirm: MutableState<Pair<String, () -> Unit>?>, title: String, action: () -> Unit) {
    // Only one request is held at a time, so a second call before the user answers replaces the
    // first. The title is used as the dialog title, as the confirm button's label, and to pick the
    // button role and the explanation text.
    confirm.value = title to action
}

/**
 * Adds nothing beyond ask; it forwards its arguments unchanged.
 */
internal fun askConfirm(confirm: MutableState<Pair<String, () -> Unit>?>, title: String, action: () -> Unit) {
    ask(confirm, title, action)
}

// Back from a sub-page goes to the page that lists it; home has no parent.
private fun parentPage(page: String): String? = when (page) {
    "" -> null
    "more" -> ""
    "files", "stream" -> "advanced"
    "all" -> "sync"
    else -> "more"
}

/**
 * Only the page key and the dismissed-banner serial are saveable. The pending confirmation, the
 * help flag and the language dialog flag are plain remembered state and start over when the
 * activity is recreated.
 */
@Composable
fun RecordingCardScreen(
    card: RecordingCardModel,
    onBack: () -> Unit,
    onImport: (File) -> Unit,
    onOpenRecordPath: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    val page = rememberSaveable { mutableStateOf("") }
    val state = card.state.collectAsState()
    val confirm = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    val identityHelp = remember { mutableStateOf(false) }
    // Holds the serial whose language banner the user dismissed. The banner stays hidden only
    // while the connected card's setup carries that same serial.
    val dismissedLanguageBannerFor = rememberSaveable { mutableStateOf<String?>(null) }
    val confirmLanguageSuggestion = remember { mutableStateOf(false) }
    // The returned reconnect handler, built from card::reconnect and card::error, is handed to the
    // home connection and sync panels.
    val reconnect = rememberCardPermission(card::reconnect, card::error)
    // Adapts ask to the (title, action) shape that the file and settings panels take, so they can
    // queue confirmations without holding the state itself.
    val askConfirm: (String, () -> Unit) -> Unit = { title, action -> ask(confirm, title, action) }
    // The key is read once per composition, so the title, header action, scroll mode and body all
    // agree on the same page.
    val current = readPage(page)
    // Back walks up parentPage until it reaches home. For example, "files" goes to "advanced",
    // then "more", then "". At "", parentPage returns null and onBack leaves the screen. The key
    // is re-read at press time rather than taken from current.
    BackHandler { parentPage(readPage(page))?.let { writePage(page, it) } ?: onBack() }
    // Confirming clears the request before running the action. If the action queues another
    // request through ask, that request therefore survives instead of being wiped. Dismissing and
    // cancelling clear the request without running the action.
    confirm.value?.let { (title, action) ->
        RecorderAlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                RecorderTextButton(
                    onClick = {
                        confirm.value = null
                        action()
                    },
                    role = cardConfirmationRole(context, title),
                ) { Text(title) }
            },
            title = { Text(title) },
            text = { Text(stringResource(cardConfirmationResource(context, title))) },
            dismissButton = {
                RecorderTextButton(onClick = { confirm.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
    // Drawn above the page content whenever the flag is set. Closing it resets the flag through
    // setIdentityHelp.
    if (identityHelp.value) {
        RecorderHelpDialog(
            stringResource(R.string.card_binding_help),
            stringResource(R.string.ux_binding_explanation),
        ) { setIdentityHelp(identityHelp, false) }
    }
    // Any key not listed, "" included, gets the home title. That title is the device name when it
    // is non-blank, and the generic card title otherwise.
    val title = when (current) {
        "sync" -> stringResource(R.string.card_sync_settings)
        "all" -> stringResource(R.string.card_sync_all_files)
        "settings" -> stringResource(R.string.card_settings)
        "membership" -> stringResource(R.string.card_membership_title)
        "manage" -> stringResource(R.string.card_sync_management)
        "advanced" -> stringResource(R.string.card_sync_advanced)
        "files" -> stringResource(R.string.card_files)
        "stream" -> stringResource(R.string.card_stream_title)
        "more" -> stringResource(R.string.card_home_manage_action)
        else -> state.value.device?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.card_title)
    }
    // The header back arrow follows the same parentPage walk as the system back gesture.
    RecorderDetailPage(
        title = title,
        onBack = { parentPage(readPage(page))?.let { writePage(page, it) } ?: onBack() },
        actions = {
            // The settings button switches between home and the list of settings pages.
            if (current == "" || current == "more") {
                // Remembering with page as key keeps one action instance for as long as the same
                // MutableState is passed in.
                RecorderHeaderIconButton(
                    icon = R.drawable.ic_console_more,
                    description = stringResource(R.string.card_home_manage_action),
                    circular = false,
                    onClick = remember(page) { PageToggleAction(page) },
                )
            }
        },
        // The file pages scroll in their own lazy lists.
        scrollContent = current != "files" && current != "all",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // A key with no branch here falls through to the home content, matching the title's
            // fallback.
            when (current) {
                "more" -> {
                    RecorderSettingsGroup(stringResource(R.string.card_settings)) {
                        // Builds the settings content from the page, the connected flag and the
                        // shared states, then invokes it with the group's scope as receiver.
                        RecorderSettingsContent(page, state.value.device != null, state, identityHelp, card, confirm)(this)
                    }
                }
                "sync" -> {
                    // The sync page shows the settings, then a row leading to "all", then the
                    // recent list. The "all" page reuses CardRecentFiles with the flag set to true
                    // instead of false.
                    CardSyncSettings(state.value, card)
                    RecorderSettingsGroup(stringResource(R.string.card_sync_recent)) {
                        // Tapping this row opens "all"; back from "all" returns here, because
                        // parentPage maps "all" to "sync".
                        RecorderSettingsRow(
                            R.drawable.ic_nav_records,
                            stringResource(R.string.card_sync_all_files),
                            onClick = remember(page) { AllPageAction(page) },
                        )
                    }
                    CardRecentFiles(state.value, card, false, askConfirm, onOpenRecordPath)
                }
                "all" -> CardRecentFiles(state.value, card, true, askConfirm, onOpenRecordPath)
                "settings" -> CardSettingsPanel(state.value, card, "settings", askConfirm)
                "manage" -> CardSettingsPanel(state.value, card, "manage", askConfirm)
                "membership" -> CardMembershipPanel(state.value, card)
                "advanced" -> {
                    RecorderSettingsGroup(stringResource(R.string.card_sync_advanced)) {
                        // These rows lead to "files" and "stream", whose parent in parentPage is
                        // "advanced".
                        CardPageRows(page)(this)
                    }
                }
                "files" -> CardFilesPanel(state.value, card, onImport, askConfirm) {
                    // Passed as the trailing content of CardFilesPanel and used as its heading.
                    Text(stringResource(R.string.card_device_files), style = MaterialTheme.typography.titleMedium)
                }
                "stream" -> CardControlsPanel(state.value, card)
                else -> {
                    // The status panel's update link opens "manage" directly. Back from there goes
                    // to "more", not home, because parentPage sends unlisted keys to "more".
                    CardStatusPanel(state.value, card, onOpenOta = { openRecorderPage(page, "manage") })
                    RecordingCardLanguageBanner(state.value, dismissedLanguageBannerFor, confirmLanguageSuggestion)
                    // Builds the combined panels and invokes them with no arguments.
                    CardConnectionAndSyncPanels(card, reconnect, page, state, confirm)()
                }
            }
        }
    }
    // The language dialog has its own flag, kept apart from the shared confirm request. It is
    // drawn after the page, so it appears above it.
    if (confirmLanguageSuggestion.value) {
        val setup = state.value.languageSetup
        // The suggestion id is used as an index into the language entries. When setup is null or
        // the id is out of range, suggested is null. Apply is then disabled and the message shows
        // an empty name.
        val suggested = setup?.let { CardDisplayLanguages.entries.getOrNull(it.suggestion.id) }
        RecorderAlertDialog(
            onDismissRequest = { confirmLanguageSuggestion.value = false },
            confirmButton = {
                RecorderTextButton(
                    onClick = {
                        confirmLanguageSuggestion.value = false
                        card.applyDisplayLanguageSuggestion()
                    },
                    enabled = suggested != null,
                ) { Text(stringResource(R.string.card_language_apply)) }
            },
            title = { Text(stringResource(R.string.card_display_language)) },
            text = { Text(stringResource(R.string.card_language_confirm, suggested?.native.orEmpty())) },
            dismissButton = {
                RecorderTextButton(onClick = { confirmLanguageSuggestion.value = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }
}

// Offers the suggested display language for a connected card that has no recorded choice yet,
// until the user applies it or dismisses it for this card's serial.
@Composable
private fun RecordingCardLanguageBanner(
    state: CardUiState,
    dismissedLanguageBannerFor: MutableState<String?>,
    confirmLanguageSuggestion: MutableState<Boolean>,
) {
    // Nothing is drawn without a setup or when its suggestion id has no matching entry.
    val setup = state.languageSetup ?: return
    val suggested = CardDisplayLanguages.entries.getOrNull(setup.suggestion.id) ?: return
    // The banner is shown only when all of these hold: the card is connected, the setup belongs to
    // this serial, no choice was recorded, the user has not dismissed it for this serial, and the
    // card is not already using the suggested language.
    if (!state.connected || setup.serial != state.sn || setup.history != null ||
        dismissedLanguageBannerFor.value == setup.serial || state.displayLanguage == setup.suggestion.id
    ) return
    // Applying needs a commandable card that reports recording equal to 0 and is not capturing.
    // When info is null the comparison is false, so the suggestion cannot be applied.
    val canApply = state.canCommand && state.info?.recording == 0 && !state.capturing
    Surface(shape = RoundedCornerShape(16.dp), color = recorderSurface) {
        CardLanguageSuggestionBanner(suggested, setup, canApply, dismissedLanguageBannerFor, confirmLanguageSuggestion)()
    }
}

/**
 * The card the screen is about: its name, connection and signal, the buttons to connect,
 * disconnect, rebind or unbind it, and the nearby and saved cards to switch to. Every binding
 * change goes through confirm first.
 */
@Composable
internal fun CardConnectionPanel(
    state: CardUiState,
    model: RecordingCardModel,
    confirm: (String, () -> Unit) -> Unit,
) {
    // Scan and reconnect each go through rememberCardPermission, which pairs the model action with
    // model::error.
    val scan = rememberCardPermission(model::scan, model::error)
    val reconnect = rememberCardPermission(model::reconnect, model::error)
    // Discovery (probing nearby cards, reading the signal) runs while the panel is shown.
    DisposableEffect(model) {
        // Keyed on model, so when a different model is passed in, discovery on the old one is
        // closed before it is opened on the new one.
        model.openDiscovery()
        onDispose { model.closeDiscovery() }
    }
    // The labels are resolved here because the onClick lambdas below are not composable and cannot
    // call stringResource.
    val unbindText = stringResource(R.string.card_unbind)
    val replaceText = stringResource(R.string.card_replace_binding)
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = recorderSurface) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        state.device?.name?.takeIf { it.isNotBlank() } ?: stringResource(R.string.card_title),
                        style = MaterialTheme.typography.titleMedium,
                        color = recorderInk,
                    )
                    Text(stringResource(state.connectionStatus()), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                }
                // The Wi-Fi state is passed only when info reports supportsWifi as true. Otherwise
                // null is passed, including when info is missing.
                RecordingConnectionIcons(state.connected, state.wifiConnected.takeIf { state.info?.supportsWifi == true })
            }
            if (state.connected && state.info != null) {
                // The identity row needs info, so a card that is connected but has not reported
                // info shows none.
                RecordingCardIdentity(state.sn, state.info.model, state.info.version)
            }
            if (state.connected) {
                RecorderOutlinedButton(onClick = model::disconnect, modifier = Modifier.fillMaxWidth(), enabled = state.idle) {
                    Text(stringResource(R.string.card_disconnect))
                }
                // A card that needs rebinding offers a replace button in place of unbind, never
                // both. Either one goes through confirm, with its label as the title.
                if (state.needsRebind) {
                    RecorderOutlinedButton(
                        onClick = { confirm(replaceText, model::replaceBinding) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.idle,
                        role = RecorderActionRole.WARNING,
                    ) { Text(replaceText) }
                } else {
                    // Unbinding also waits for any transfer to finish, for capturing to stop and
                    // for a pending unbind to clear.
                    RecorderOutlinedButton(
                        onClick = { confirm(unbindText, model::unbindDevice) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = state.idle && state.transfer == null && !state.capturing && !state.unbindPending,
                        role = RecorderActionRole.DANGER,
                    ) { Text(unbindText) }
                }
            } else if (model.hasReconnectableDevice()) {
                // While connecting, the label switches to connecting, but the button is disabled,
                // because enabling requires that no connection is in progress.
                RecorderButton(onClick = reconnect, modifier = Modifier.fillMaxWidth(), enabled = state.idle && !state.connecting) {
                    Text(stringResource(if (state.connecting) R.string.card_connecting else R.string.card_reconnect))
                }
            }
            // While scanning, the button stops the scan and stays enabled. When not scanning, it
            // starts a scan unless a connection is in progress.
            RecorderOutlinedButton(
                onClick = if (state.scanning) model::stopScan else scan,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.scanning || !state.connecting,
            ) { Text(stringResource(if (state.scanning) R.string.card_stop_scan else R.string.card_scan)) }
            // The hint depends only on nearby devices, so it can appear while saved cards are
            // still listed below it.
            if (state.scanning && state.devices.isEmpty()) {
                Text(stringResource(R.string.card_scanning), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Saved cards first, then nearby ones; the card already shown is left out.
            recordingDeviceChoices(state.savedDevices + state.devices, model::switchDevice)
                .filter { it.identity != state.device?.address || !state.connected }
                .forEach { choice ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = choice.supported && state.canSelectCard(), onClick = choice.connect)
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // An unsupported card is muted and its row is not clickable.
                        Text(choice.name, Modifier.weight(1f), color = if (choice.supported) recorderInk else recorderMuted)
                        Text(
                            stringResource(state.connectionStatus(choice.identity)),
                            color = recorderMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Signal strength is shown only when known; a value of -60, for example,
                        // reads "-60 dBm".
                        state.signalFor(choice.identity)?.let {
                            Text("$it dBm", color = recorderMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
        }
    }
}
