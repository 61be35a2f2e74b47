/*
 * Pairs an optional headset selection with whether the phone overrides it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlin.text.isBlank
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

data class RecordingInputPreview(val headset: HeadsetSelection?, val phoneOverride: Boolean) {
    val name: String
        get() = ""
}

/*
 * Renders a two-row radio choice between phone and card as the recording input, and picks an input
 * display name from recording state. The rows read the live recording state, the given card and a
 * preview built from the shared selection's phone override. Tapping a row only forwards the choice
 * to RecordingInputSelection, so the marked row changes once that override flow emits again. While
 * recording or preparing, or when phone capture cannot start for this card, both rows are disabled
 * and a busy note is shown below them.
 */
@Composable
fun RecordingInputChoice(card: CardUiState) {
    val recordingViewState by RecordingState.state.collectAsState()
    val selection = rememberRecordingInputPreview()
    val choiceEnabled = recordingViewState.let { !it.isRecording && !it.isPreparing } &&
        canStartPhoneCapture(card)
    Column(Modifier.fillMaxWidth()) {
        listOf(
            true to R.string.headset_phone,
            false to R.string.card_title
        ).forEachIndexed { index, (usePhone, label) ->
            if (index > 0) RecorderSettingsDivider()
            // Selection follows a fixed order. An active recording always marks the phone row.
            // Otherwise, a connected card whose info reports recording 1 or 2 marks the card row.
            // Otherwise, the phone row is marked when the override is set or no card is connected.
            // Example: a connected card reporting recording 0 with no override marks the card row.
            val selected = if (recordingViewState.isRecording) {
                usePhone
            } else if (card.connected && card.info?.recording in listOf(1, 2)) {
                !usePhone
            } else {
                usePhone == (selection.phoneOverride || !card.connected)
            }
            // The phone row depends only on choiceEnabled, while the card row also needs a
            // connected card.
            val enabled = choiceEnabled && (usePhone || card.connected)
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected, enabled, Role.RadioButton) {
                        RecordingInputSelection.selectPhone(usePhone)
                    }
                    .padding(16.dp)
                    .heightIn(min = 50.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painterResource(if (usePhone) R.drawable.ic_nav_record else R.drawable.ic_console_wave),
                    null,
                    Modifier.size(24.dp),
                    tint = if (enabled) recorderAccent else recorderMuted
                )
                Spacer(Modifier.width(12.dp))
                Text(stringResource(label), Modifier.weight(1f), color = if (enabled) recorderInk else recorderMuted)
                RadioButton(selected, null, enabled = enabled)
            }
        }
    }
    if (!choiceEnabled) {
        Text(
            stringResource(R.string.audio_capture_busy),
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = recorderMuted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun rememberRecordingInputPreview(): RecordingInputPreview {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val audioManager = remember(context) {
        context.getSystemService(AudioManager::class.java)!!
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

/**
 * While recording, the actual input's name wins; when it is still blank, waitingName shows if one
 * is given.
 */
fun recordingInputDisplayName(
    recording: Boolean,
    actualName: String,
    previewName: String,
    phoneName: String,
    waitingName: String = ""
): String = when {
    recording && actualName.isNotBlank() -> actualName
    recording && waitingName.isNotBlank() -> waitingName
    !recording && previewName.isNotBlank() -> previewName
    else -> phoneName
}
