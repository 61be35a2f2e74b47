/*
 * Draws the recorder settings rows inside a column. The sync row is always drawn. When showDevice
 * is true, rows for device settings, membership, sync management and advanced options follow, with
 * dividers between them. Most row actions write a page name into the shared page state. When the
 * card is not connected, binding help and forget-device rows are added, and forgetting goes
 * through the shared confirm state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import kotlin.Pair

internal class RecorderSettingsContent(private val page: MutableState<String>, private val showDevice: Boolean, private val state: State<CardUiState>, private val identityHelp: MutableState<Boolean>, private val model: RecordingCardModel, private val confirm: MutableState<Pair<String, () -> Unit>?>) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val syncTitle = stringResource(R.string.card_sync_settings)
        val syncDetail = stringResource(if (uiState(state).sync.automatic) R.string.card_sync_auto_on else R.string.card_sync_auto_off
            )
        // Keyed on page, so the same callable survives recomposition and is rebuilt only when a
        // different page state object is passed.
        val openSync = remember(page) { OpenSyncPage(page) }
        RecorderSettingsRow(R.drawable.ic_nav_settings, syncTitle, subtitle = syncDetail, onClick
            = openSync)
        // Without showDevice, only the sync row is drawn, and every row below is skipped.
        if (!showDevice) return@invoke
        RecorderSettingsDivider()
        val deviceTitle = stringResource(R.string.card_settings)
        val openDevice = remember(page) { OpenSettingsPage(page) }
        RecorderSettingsRow(R.drawable.ic_nav_settings, deviceTitle, onClick = openDevice)
        RecorderSettingsDivider()
        val membershipTitle = stringResource(R.string.card_membership_title)
        val openMembership = remember(page) { OpenMembershipPage(page) }
        RecorderSettingsRow(R.drawable.ic_settings_info, membershipTitle, onClick = openMembership
            )
        RecorderSettingsDivider()
        val syncManagementTitle = stringResource(R.string.card_sync_management)
        // The badge text appears only when the OTA stage string equals "ready"; any other stage
        // gives an empty badge.
        val syncManagementBadge = if (uiState(state).ota.stage == "ready") stringResource(R.string.card_ota_badge_new
            ) else ""
        val openManage = remember(page) { OpenManagePage(page) }
        RecorderSettingsRow(R.drawable.ic_settings_info, syncManagementTitle, value = syncManagementBadge,
            onClick = openManage)
        RecorderSettingsDivider()
        val advancedTitle = stringResource(R.string.card_sync_advanced)
        val openAdvanced = remember(page) { OpenAdvancedPage(page) }
        RecorderSettingsRow(R.drawable.ic_console_wave, advancedTitle, onClick = openAdvanced)
        if (!uiState(state).connected) {
            RecorderSettingsDivider()
            val bindingHelp = stringResource(R.string.card_binding_help)
            val openHelp = remember { ShowIdentityHelp(identityHelp) }
            RecorderSettingsRow(R.drawable.ic_settings_info, bindingHelp, onClick = openHelp)
            RecorderSettingsDivider()
            val forgetTitle = stringResource(R.string.ux_forget_device)
            // Enabled only when idle and lastRecording is neither 1 nor 2; for example, idle with
            // 0 enables it. ConfirmForget is rebuilt on every recomposition.
            RecorderSettingsRow(R.drawable.ic_trash, forgetTitle, enabled = uiState(state).idle &&
                uiState(state).lastRecording !in listOf(1, 2), onClick = ConfirmForget(forgetTitle,
                model, confirm))
        }
    }
}
