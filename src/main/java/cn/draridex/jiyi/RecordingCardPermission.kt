package cn.draridex.jiyi

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Checks the Bluetooth permission set only, and any exception during the lookup yields false.
 */
internal fun cardCanReconnect(context: Context): Boolean = runCatching {
    val ready = cardPermissions().all {
        ContextCompat.checkSelfPermission(context, it) ==
            PackageManager.PERMISSION_GRANTED
    }
    ready && context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
}.getOrDefault(false)

@Composable
internal fun rememberCardPermission(
    onReady: () -> Unit,
    onError: (String) -> Unit,
    wifi: Boolean = false,
): () -> Unit {
    val context = LocalContext.current
    val enable = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The result code is ignored, and the adapter state after the prompt decides the outcome.
        val adapter = context.getSystemService(BluetoothManager::class.java)
            ?.adapter
        if (adapter?.isEnabled == true) {
            onReady()
        } else {
            onError(context.getString(R.string.card_bluetooth_unavailable))
        }
    }
    val ready: () -> Unit = {
        val manager = context.getSystemService(BluetoothManager::class.java)
        val adapter = manager?.adapter
        val needsLocation = Build.VERSION.SDK_INT <= 30 ||
            (wifi && Build.VERSION.SDK_INT <= 32)
        if (needsLocation &&
            context.getSystemService(LocationManager::class.java)?.isLocationEnabled != true
        ) {
            onError(context.getString(R.string.card_location_required))
        } else if (wifi) {
            onReady()
        } else if (adapter == null) {
            onError(context.getString(R.string.card_bluetooth_unavailable))
        } else if (adapter.isEnabled) {
            onReady()
        } else {
            enable.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
        }
    }
    val permissions = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        val result = cardPermissions(wifi).all {
            // An entry missing from the result map still counts if the permission is currently
            // granted.
            grants[it] == true || ContextCompat.checkSelfPermission(context, it) ==
                PackageManager.PERMISSION_GRANTED
        }
        if (result) ready() else {
            onError(context.getString(R.string.card_permission_denied))
        }
    }
    return {
        val result = cardPermissions(wifi).all {
            ContextCompat.checkSelfPermission(context, it) ==
                PackageManager.PERMISSION_GRANTED
        }
        // Asks the system only when something is missing. Otherwise it goes straight to the
        // readiness checks.
        if (result) ready() else permissions.launch(cardPermissions(wifi))
    }
}

/**
 * Wi-Fi needs location permissions on API 31-32 but NEARBY_WIFI_DEVICES from API 33. Below API 31,
 * both modes use fine location.
 */
internal fun cardPermissions(wifi: Boolean = false) =
    when {
        Build.VERSION.SDK_INT >= 33 ->
            if (wifi) {
                arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES)
            } else {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            }
        Build.VERSION.SDK_INT >= 31 ->
            if (wifi) {
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            }
        else -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }

// Opens the system location settings, which BLE scanning needs switched on before Android 12.
internal fun openLocationSettings(context: Context) {
    // Like openAppPermissions, a screen that cannot be started ends in a toast.
    runCatching {
        context.startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }.onFailure { TopToast.show(context.getString(R.string.recording_settings_unavailable)) }
}
