@file:JvmName("RecordingInputPreviewKt")

package cn.draridex.jiyi

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun rememberRecordingInputPreview(): RecordingInputPreview {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val audioManager = remember(context) {
        context.getSystemService(AudioManager::class.java)
    }
    val preferences = remember(context) {
        context.getSharedPreferences("recording-headset", Context.MODE_PRIVATE)
    }
    val selectedDevices by HeadsetConnections.devices.collectAsState()
    var audioDevices by remember(context) {
        // Seeded synchronously so the first frame already lists devices.
        mutableStateOf(connectedRecordingHeadsets(context))
    }
    var phoneOverride by remember(context) {
        mutableStateOf(HeadsetPreferences.phoneNext(context))
    }

    DisposableEffect(context, lifecycle) {
        // Re-reads connected headsets and the phone override, then refreshes the connection list
        fun refresh() {
            audioDevices = connectedRecordingHeadsets(context)
            phoneOverride = HeadsetPreferences.phoneNext(context)
            HeadsetConnections.refresh(context)
        }
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
        }
        // Only "phone-next" matters here; other keys in this file are ignored.
        val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "phone-next") phoneOverride = HeadsetPreferences.phoneNext(context)
        }
        // Each resume re-reads everything, not only the source that changed.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        // The main looper keeps these Compose state writes on the main thread.
        audioManager.registerAudioDeviceCallback(callback, Handler(Looper.getMainLooper()))
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        lifecycle.addObserver(lifecycleObserver)
        // Re-read after registering, so changes made before the callbacks were attached still
        // show.
        refresh()
        // Everything registered above is removed, so a new context or lifecycle never leaves old
        // listeners attached.
        onDispose {
            audioManager.unregisterAudioDeviceCallback(callback)
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener)
            lifecycle.removeObserver(lifecycleObserver)
        }
    }

    return RecordingInputPreview(
        headset = automaticHeadset(context, audioDevices, selectedDevices),
        phoneOverride = phoneOverride
    )
}

fun recordingInputDisplayName(
    recording: Boolean,
    actualName: String,
    previewName: String,
    phoneName: String
): String = when {
    recording && actualName.isNotBlank() -> actualName
    !recording && previewName.isNotBlank() -> previewName
    else -> phoneName
}
