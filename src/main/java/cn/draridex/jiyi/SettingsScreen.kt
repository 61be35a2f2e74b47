/*
 * Renders the settings area as a single screen whose visible page is picked by a string key held
 * in subpageState. An empty key shows the main scrolling list, and every other key shows one
 * detail page. Rows on the list write a key, and the back actions write a parent key or the empty
 * key. Pages that need an account go through a session check that reads AccountSession and either
 * opens the page or calls a login callback. Busy flags from ui and chatBusy are combined to
 * disable backup and sync while recording, processing, exporting or chatting, and to lock back
 * navigation on the account page.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Collections
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller can pass its own subpageState to read or set the open page from outside. The default
 * rememberSaveable state keeps the key across configuration changes. onLoginRequired falls back to
 * onLoginRequested when no separate callback is given.
 */
@Composable
fun SettingsScreen(
    ui: RecorderUiState,
    model: RecorderViewModel,
    updates: UpdateController,
    onLoginRequested: () -> Unit,
    onOpenCard: () -> Unit = {},
    cardModel: RecordingCardModel? = null,
    subpageState: MutableState<String> = rememberSaveable { mutableStateOf("") },
    onAccountAuthFlowChanged: (Boolean) -> Unit = {},
    onOpenAttachmentPool: () -> Unit = {},
    onOpenRecord: (String) -> Unit = {},
    onLoginRequired: () -> Unit = onLoginRequested
) {
    // A delegated var, so assigning activeSubpage writes the same MutableState that
    // openProtectedPage updates through pageState.value.
    var activeSubpage by subpageState
    val chatBusy by model.chatBusy.collectAsState()
    val context = LocalContext.current
    // Held at function level rather than inside the list branch, so the main list keeps its scroll
    // position while a subpage is open and after returning.
    val listState = rememberLazyListState()
    // Opens the target page only with a signed-in session; otherwise asks for login.
    fun openProtectedPage(sessionContext: Context, onLogin: () -> Unit, pageState: MutableState<String>, target: String) {
        // When there is no session the page key is left unchanged, so the screen stays where it
        // was while login runs.
        if (AccountSession.read(sessionContext) == null) onLogin() else pageState.value = target
    }
    // Secondary pages return directly to Settings. Account, usage, and subscription views
    // share the account hub as their parent because they are that hub's child pages.
    val backToHome = { activeSubpage = "" }
    val backToParent = { activeSubpage = "account-membership" }
    // Worked trace: from "usage", back sets "account-membership". Back from there resolves to
    // backToHome and sets "", which shows the main list.
    val backAction = when (activeSubpage) {
        "account", "usage", "subscription" -> backToParent
        else -> backToHome
    }
    // Enabled only while a subpage is open, so system back on the main list is left to outer
    // handlers.
    BackHandler(enabled = activeSubpage.isNotEmpty(), onBack = backAction)
    when (activeSubpage) {
        "recording" -> RecorderDetailPage(stringResource(R.string.audio_capture_source_title), backToHome) {
            // With no cardModel, a default CardUiState is shown, so the options still render. The
            // device button below is hidden in that case.
            val settings = cardModel?.state?.collectAsState()?.value ?: CardUiState()
            RecorderSettingsGroup(stringResource(R.string.audio_capture_source_title)) {
                RecordingInputChoice(settings)
            }
            Text(
                stringResource(R.string.recording_source_rules),
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
            // Offered only when a card model exists and reports that it is not connected.
            if (!settings.connected && cardModel != null) {
                RecorderOutlinedButton(onOpenCard, Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.recording_source_open_device))
                }
            }
        }
        "backup" -> RecorderDetailPage(stringResource(R.string.backup_title), backToHome) {
            // The enabled flag is true only when no recording, processing, export or chat is
            // running. Pulled settings are handed to the view model through
            // syncSettingsFromPulled.
            BackupCard(
                model.historyRepository,
                !ui.isRecording && !ui.isProcessing && !ui.isExporting && !chatBusy,
                model::reloadBackup
            )
        }
        "background" -> RecorderDetailPage(stringResource(R.string.background_recording), backToHome) {
            BackgroundRecordingSettings()
        }
        "albeto", "albeto-legacy", "headset" -> LaunchedEffect(activeSubpage) { backToHome() }
        "account" -> AccountScreen(
            backLocked = ui.isRecording || ui.recording.isPreparing || ui.isProcessing || ui.isExporting || chatBusy,
            onAuthFlowChanged = onAccountAuthFlowChanged,
            onBack = backAction
        )
        "account-membership" -> {
            RecorderDetailPage(stringResource(R.string.settings_account_membership), backToHome) {
                // The account row opens without a session check. Status and usage are gated, with
                // status using onLoginRequired and usage using onLoginRequested.
                AccountEntry(
                    onOpenAccount = { activeSubpage = "account" },
                    onOpenStatus = { openProtectedPage(context, onLoginRequired, subpageState, "subscription") },
                    onOpenAiUsage = { openProtectedPage(context, onLoginRequested, subpageState, "usage") }
                )
            }
        }
        "status" -> {
            // Not gated here. Back returns straight to the main list, not to the account hub.
            StatusOverviewScreen(cardModel, backToHome)
        }
        "subscription" -> SubscriptionScreen(backAction, onLoginRequested)
        "usage" -> UsageHistoryScreen(backAction, onLoginRequested)
        "cloud-sync" -> {
            // The session is checked on every composition of this branch. If it is missing, for
            // example after signing out on another page, the effect sends the user home once,
            // keyed on Unit, instead of showing the sync screen.
            if (AccountSession.read(context) == null) LaunchedEffect(Unit) { backToHome() }
            else CloudSyncScreen(
                model.historyRepository,
                backToHome,
                !ui.isRecording && !ui.isProcessing && !ui.isExporting && !chatBusy
            )
        }
        "trash" -> TrashScreen(model, backToHome)
        "complaints" -> ComplaintReportScreen(backToHome)
        "diagnostics" -> {
            // Same guard as cloud sync: without a session the user is sent back to the main list.
            if (AccountSession.read(context) == null) LaunchedEffect(Unit) { backToHome() }
            else DiagnosticFeedbackScreen(backToHome)
        }
        "about" -> RecorderDetailPage(stringResource(R.string.service_and_version), backToHome) {
            RecorderSettingsGroup(stringResource(R.string.settings_group_about)) {
                with(ServiceStatusGroupContent(ui, updates, model)) { Content() }
            }
        }
        "notebook" -> {
            NotebookToolsScreen(
                model = model,
                onBack = backToHome,
                onOpenRecord = onOpenRecord
            )
        }
        else -> {
            // The revision value changes when the session changes. Using it as a remember key
            // re-reads the stored user after sign-in or sign-out, and not on every recomposition.
            val rebuildToken by AccountSession.revision.collectAsState()
            // If the session is missing or has no "user" object, activeUser is null and the
            // summary card receives null.
            val activeUser = remember(context, rebuildToken) { AccountSession.read(context)?.optJSONObject("user") }
            // Each item has a fixed string key, so Compose can match items and keep their state
            // across recompositions.
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(recorderPale),
                state = listState,
                contentPadding = PaddingValues(18.dp, 20.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                item(key = "title") {
                    Text(stringResource(R.string.settings_title), color = recorderInk, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                }
                item(key = "account") {
                    // Tapping the summary reuses backToParent, which sets "account-membership" and
                    // opens the account hub.
                    key(activeUser) { AccountEntry(onOpenAccount = backToParent) }
                }
                item(key = "recording-devices") {
                    with(RecordingDevicesItem(
                        cardModel = cardModel,
                        ui = ui,
                        onOpenCard = onOpenCard,
                        page = subpageState
                    )) { Content() }
                }
                item(key = "general") {
                    RecorderSettingsGroup(stringResource(R.string.settings_group_general)) {
                        GeneralSettingsRows()
                    }
                }
                item(key = "notes-storage") {
                    SettingsPanel(stringResource(R.string.settings_panel_notes_storage)) {
                        SettingsCapsule(stringResource(R.string.settings_row_history_tools), Icons.Filled.History) { activeSubpage = "notebook" }
                        HorizontalDivider(color = recorderLine)
                        // Backup, cloud sync and diagnostics pass through the session check.
                        // History tools, trash, complaints and about open directly, and the
                        // attachment pool is handed to the caller's callback rather than set as a
                        // subpage key.
                        SettingsCapsule(stringResource(R.string.settings_row_backup), Icons.Filled.Backup) { openProtectedPage(context, onLoginRequired, subpageState, "backup") }
                        HorizontalDivider(color = recorderLine)
                        SettingsCapsule(stringResource(R.string.settings_row_cloud_sync), Icons.Filled.CloudUpload) { openProtectedPage(context, onLoginRequired, subpageState, "cloud-sync") }
                        HorizontalDivider(color = recorderLine)
                        SettingsCapsule(stringResource(R.string.settings_row_attachment_pool), Icons.Filled.Collections) { onOpenAttachmentPool() }
                        HorizontalDivider(color = recorderLine)
                        SettingsCapsule(stringResource(R.string.settings_row_trash), Icons.Filled.DeleteOutline) { activeSubpage = "trash" }
                    }
                }
                item(key = "help-about") {
                    SettingsPanel(stringResource(R.string.settings_panel_help_about)) {
                        SettingsCapsule(stringResource(R.string.settings_row_complaint_report), Icons.Filled.Flag) { activeSubpage = "complaints" }
                        HorizontalDivider(color = recorderLine)
                        SettingsCapsule(stringResource(R.string.settings_row_diagnostics), Icons.Filled.Feedback) { openProtectedPage(context, onLoginRequired, subpageState, "diagnostics") }
                        HorizontalDivider(color = recorderLine)
                        SettingsCapsule(stringResource(R.string.service_and_version), Icons.Filled.Info) { activeSubpage = "about" }
                    }
                }
            }
        }
    }
}

/** A titled panel of the main settings list; its rows sit flush inside one rounded surface. */
@Composable
private fun SettingsPanel(title: String, content: @Composable ColumnScope.() -> Unit) = RecorderSettingsGroup(title, content)

/** One row of a settings panel: an icon, the label and a chevron; the whole row is the tap target. */
@Composable
private fun SettingsCapsule(label: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = recorderDarkGreen, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), color = recorderInk, style = MaterialTheme.typography.bodyLarge)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = recorderMuted)
    }
}

/** The app-wide preferences: language, appearance and how records are titled. */
@Composable
private fun GeneralSettingsRows() {
    LanguageSettingsCard(compact = true)
    RecorderSettingsDivider()
    AppearanceSettingsRow()
    RecorderSettingsDivider()
    Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) { RecordTitleSettings() }
}
