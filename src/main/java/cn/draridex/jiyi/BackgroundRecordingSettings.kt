/*
 * Renders a settings group that sends the user to system screens for battery optimization and app
 * background behaviour. The battery row's label comes from a remembered flag read through
 * batteryUnrestricted. Every launch goes through one activity-result launcher, and its callback
 * rereads that flag when the user comes back. If a launch fails, the code falls back to a more
 * general screen where it can, and otherwise reports through RecorderFeedback via showFailure.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource

// Shortcuts to the system battery-optimization and app background settings used for recording.
@Composable
fun BackgroundRecordingSettings() {
    val context = LocalContext.current
    // The flag is remembered across recompositions so the trailing label stays stable. It is
    // refreshed only in the launcher callback, after the user returns from a launched screen.
    val exemption = remember { mutableStateOf(batteryUnrestricted(context)) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        exemption.value = batteryUnrestricted(context)
    }
    Text(
        stringResource(R.string.background_recording_hint),
        color = recorderMuted,
        style = MaterialTheme.typography.bodyMedium,
    )
    RecorderSettingsGroup(stringResource(R.string.background_recording)) {
        RecorderSettingsRow(
            R.drawable.ic_settings_shield,
            stringResource(R.string.background_recording_settings),
            value = stringResource(
                if (exemption.value) R.string.recording_battery_allowed else R.string.recording_battery_limited,
            ),
            onClick = {
                val result = runCatching {
                    // When the app is already unrestricted, this opens the general optimization
                    // list; otherwise it asks for the exemption through batteryExemptionIntent.
                    if (exemption.value) {
                        launcher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } else {
                        launcher.launch(batteryExemptionIntent(context))
                    }
                }
                result.onFailure {
                    // runCatching catches launch failures such as a missing activity. In the
                    // restricted case the general list is tried as a fallback before any failure
                    // is reported.
                    if (exemption.value) {
                        showFailure(context)
                    } else {
                        runCatching { launcher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                            .onFailure { showFailure(context) }
                    }
                }
            },
        )
        RecorderSettingsDivider()
        RecorderSettingsRow(
            R.drawable.ic_nav_settings,
            stringResource(R.string.recording_background_open),
            onClick = {
                runCatching { launcher.launch(appBackgroundSettingsIntent(context)) }
                    .onFailure { showFailure(context) }
            },
        )
    }
}

/**
 * Reports an unavailable settings screen under the background-recording action, with state left
 * empty.
 */
private fun showFailure(context: Context) = RecorderFeedback.show(
    RecorderFailure(
        owner = "background-recording-settings",
        detail = "",
        summary = context.getString(R.string.recording_settings_unavailable),
        titleRes = R.string.background_recording,
    ),
)
