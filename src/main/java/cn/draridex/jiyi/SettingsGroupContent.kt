/*
 * Composable column content that lists four settings rows, each switching the shared page state to
 * its own page key: sync, settings, manage and advanced. Dividers separate the rows, and only the
 * sync row shows a subtitle.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class SettingsGroupContent(
    private val pageState: MutableState<String>,
    private val cardState: State<CardUiState>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The subtitle follows the automatic flag of the sync state from cardUiState.
        // remember(pageState) keeps each page action until a different page state object is passed
        // in.
        RecorderSettingsRow(
            icon = R.drawable.ic_nav_settings,
            title = stringResource(R.string.card_sync_settings),
            subtitle = stringResource(if (cardUiState(cardState).sync.automatic) R.string.card_sync_auto_on else R.string.card_sync_auto_off),
            onClick = remember(pageState) { SyncPageAction(pageState) },
        )
        // Dividers go only between rows, with none after the last.
        RecorderSettingsDivider()
        RecorderSettingsRow(R.drawable.ic_nav_settings, stringResource(R.string.card_settings), onClick = remember(pageState) { SettingsPageAction(pageState) })
        RecorderSettingsDivider()
        RecorderSettingsRow(R.drawable.ic_settings_info, stringResource(R.string.card_sync_management), onClick = remember(pageState) { ManagePageAction(pageState) })
        RecorderSettingsDivider()
        RecorderSettingsRow(R.drawable.ic_console_wave, stringResource(R.string.card_sync_advanced), onClick = remember(pageState) { AdvancedPageAction(pageState) })
    }
}
