/*
 * Gates the start of a recording behind microphone permission (plus notification permission on API
 * 33 and above) and a one-time guide about battery optimization and background settings.
 * rememberRecordingStart returns a callback that checks permissions, requests them if needed, and
 * then goes through readyToRecord, which shows the guide the first time and otherwise calls
 * onStart. A SharedPreferences flag records whether the guide has been confirmed. The dialog flags
 * survive recreation through rememberSaveable, and every settings screen opened from here returns
 * through one launcher that re-reads the battery status.
 */
package cn.draridex.jiyi

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat

/**
 * Asks PowerManager whether this package is exempt from battery optimizations; the guide uses this
 * for its status line and to enable or disable the request button.
 */
fun batteryUnrestricted(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)!!
        .isIgnoringBatteryOptimizations(context.packageName)

/**
 * The package URI targets this app, so the system can show a per-app exemption request instead of
 * the full list.
 */
fun batteryExemptionIntent(context: Context): Intent =
    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))

fun appBackgroundSettingsIntent(context: Context): Intent =
    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))

@Composable
fun rememberRecordingStart(onStart: () -> Unit): () -> Unit {
    val context = LocalContext.current
    // Lets the returned lambda and the dialog buttons, which were captured in earlier
    // compositions, still call the latest onStart.
    val startRecording by rememberUpdatedState(onStart)
    val preferences = remember { context.getSharedPreferences("recording-protection", Context.MODE_PRIVATE) }
    var showGuide by rememberSaveable { mutableStateOf(false) }
    var permissionDenied by rememberSaveable { mutableStateOf(false) }
    // Plain remember rather than rememberSaveable, so after recreation the status is read again
    // from the system instead of restored.
    var batteryAllowed by remember { mutableStateOf(batteryUnrestricted(context)) }

    // The result code is ignored, so returning from any settings screen refreshes the exemption
    // status shown in the guide.
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        batteryAllowed = batteryUnrestricted(context)
    }
    // The protection guide is shown once, before the first recording.
    val readyToRecord = {
        if (!preferences.getBoolean("first-recording-reviewed", false)) {
            // Refreshed before the guide opens, because the exemption may have changed outside
            // this screen.
            batteryAllowed = batteryUnrestricted(context)
            showGuide = true
        } else startRecording()
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Only the microphone decides here, so a refused notification permission still lets
        // recording go ahead; the next tap asks again because the check at 116 requires both.
        if (context.microphonePermissionsGranted()) readyToRecord() else permissionDenied = true
    }

    if (permissionDenied) {
        // Confirming opens the app details page; launch is wrapped in runCatching so a missing
        // settings activity shows a toast instead of crashing.
        RecorderAlertDialog(
            onDismissRequest = { permissionDenied = false },
            title = { Text(stringResource(R.string.recording_permission_denied_title)) },
            text = { Text(stringResource(R.string.recording_permission_denied_hint)) },
            confirmButton = {
                RecorderTextButton(onClick = {
                    permissionDenied = false
                    val opened = runCatching { settingsLauncher.launch(appBackgroundSettingsIntent(context)) }.isSuccess
                    if (!opened) TopToast.show(context.getString(R.string.recording_settings_unavailable))
                }) { Text(stringResource(R.string.recording_open_settings)) }
            },
            dismissButton = { RecorderTextButton(onClick = { permissionDenied = false }) { Text(stringResource(R.string.recording_cancel)) } },
        )
    }

    if (showGuide) {
        // Only "start now" stores the reviewed flag; dismissing or cancelling leaves it false, so
        // the guide appears again on the next start.
        RecorderAlertDialog(
            onDismissRequest = { showGuide = false },
            title = { Text(stringResource(R.string.recording_protection_title)) },
            text = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.recording_protection_hint))
                    Text(stringResource(if (batteryAllowed) R.string.recording_battery_allowed else R.string.recording_battery_limited))
                    // If the per-app request cannot be launched, it falls back to the general
                    // battery optimization list, and the toast appears only when both launches
                    // fail.
                    RecorderActionButton(
                        stringResource(R.string.recording_battery_request),
                        enabled = !batteryAllowed,
                        onClick = {
                            val batteryLaunched = runCatching { settingsLauncher.launch(batteryExemptionIntent(context)) }.isSuccess
                            if (!batteryLaunched) runCatching { settingsLauncher.launch(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
                                .onFailure { TopToast.show(context.getString(R.string.recording_settings_unavailable)) }
                        },
                    )
                    // This button is always enabled, because the code checks no status for the
                    // background setting.
                    RecorderActionButton(stringResource(R.string.recording_background_open), onClick = {
                        val opened = runCatching { settingsLauncher.launch(appBackgroundSettingsIntent(context)) }.isSuccess
                        if (!opened) TopToast.show(context.getString(R.string.recording_settings_unavailable))
                    })
                }
            },
            confirmButton = {
                RecorderTextButton(onClick = {
                    preferences.edit().putBoolean("first-recording-reviewed", true).apply()
                    showGuide = false
                    startRecording()
                }) { Text(stringResource(R.string.recording_start_now)) }
            },
            dismissButton = { RecorderTextButton(onClick = { showGuide = false }) { Text(stringResource(R.string.recording_cancel)) } },
        )
    }

    return {
        // For example, on API 32 only RECORD_AUDIO is checked, while on API 33 POST_NOTIFICATIONS
        // must also be granted.
        if (context.microphonePermissionsGranted() && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
            readyToRecord()
        } else {
            // The permissions are requested together even if one is already granted; the result
            // callback then checks the microphone state again.
            permissionLauncher.launch(buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
            }.toTypedArray())
        }
    }
}

private fun android.content.Context.microphonePermissionsGranted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
