/*
 * Renders the help-and-about group of the settings list, mixing in-app navigation with actions
 * that leave the screen. Most rows set a route key on the shared page state. Diagnostics goes
 * through openProtectedPage with the login callback, and the privacy row starts an external view
 * intent.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

private class HelpSettingsItem(
    private val page: MutableState<String>,
    private val context: Context,
    private val onLoginRequired: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        RecorderSettingsGroup(stringResource(R.string.settings_group_help_about)) {
            // Diagnostics is the only row here routed through openProtectedPage, the same helper
            // the storage group uses for cloud sync.
            RecorderSettingsRow(R.drawable.ic_settings_diagnostics, stringResource(R.string.diagnostic_title)) { openProtectedPage(context, onLoginRequired, page, "diagnostics") }
            RecorderSettingsDivider()
            RecorderSettingsRow(R.drawable.ic_settings_shield, stringResource(R.string.complaint_title)) { page.value = "complaints" }
            RecorderSettingsDivider()
            // The version is a fixed literal shown as the row value, so it must be edited here by
            // hand.
            RecorderSettingsRow(R.drawable.ic_settings_info, stringResource(R.string.service_and_version), value = "1.1.30") { page.value = "about" }
            RecorderSettingsDivider()
            RecorderSettingsRow(R.drawable.ic_settings_shield, stringResource(R.string.account_privacy)) {
                // If no installed app handles this ACTION_VIEW intent, startActivity throws
                // ActivityNotFoundException.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppRegionConfig.privacyPolicyUrl)))
            }
            RecorderSettingsDivider()
            RecorderSettingsRow(R.drawable.ic_settings_terms, stringResource(R.string.aigc_service_agreement)) { openServiceAgreement(context) }
        }
    }
}
