/*
 * Builds the service-status block of a settings column from a RecorderUiState snapshot: a brand
 * row with a fixed literal label, a service-state row, then update settings and a recheck button.
 * The state comes in through the constructor, so the block shows the snapshot it was built with.
 * Pressing recheck calls model.checkService. The serviceChecking flag then both switches the
 * status text and puts the button into its loading state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class ServiceStatusGroupContent(
    private val ui: RecorderUiState,
    private val updates: UpdateController,
    private val model: RecorderViewModel
) {
    @Composable
    fun ColumnScope.Content() {
        RecorderSettingsRow(
            R.drawable.ic_settings_info,
            AppRegionConfig.brandName,
            "1.1.30"
        )
        RecorderSettingsDivider()
        RecorderSettingsRow(
            R.drawable.ic_nav_settings,
            stringResource(if (ui.serviceChecking) R.string.audit_service_checking else if (ui.serviceReady) R.string.service_online else R.string.service_offline),
            subtitle = "Android 10+"
        )
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            UpdateSettings(updates)
            RecorderActionButton(
                stringResource(R.string.recheck_service),
                model::checkService,
                loading = ui.serviceChecking,
                secondary = true
            )
        }
    }
}
