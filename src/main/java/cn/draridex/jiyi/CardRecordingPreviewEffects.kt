/*
 * Keeps a card's recording preview running while the card reports an active recording and the
 * phone is not recording or preparing on its own, and stops the preview service once that ends.
 * The card model's state, the global recording state and the preview's failure and microphone
 * flows are combined into one active flag. Lifecycle events keep foreground status and
 * RECORD_AUDIO permission current. An effect keyed on these values starts the preview, requests
 * the microphone or retries audio, and a dialog offers a retry when audio was denied or the
 * preview failed.
 */
package cn.draridex.jiyi

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun CardRecordingPreviewEffects(
    model: RecordingCardModel
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val cardState by model.state.collectAsState()
    val recording by RecordingState.state.collectAsState()
    val failure by CardRecordingPreview.failed.collectAsState()
    val playbackActive by CardRecordingPreview.needsMicrophone.collectAsState()
    // Seeded from the current lifecycle state, and the observer below keeps it in step afterwards.
    var resumed by remember { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    var microphoneGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // A null info makes the membership test false, so a card without info is never active;
    // recording values other than 1 or 2 are also inactive.
    val active = cardState.connected &&
        !cardState.ota.active &&
        cardState.recordingStartedAt > 0L &&
        cardState.info?.recording in listOf(1, 2) &&
        !recording.isRecording &&
        !recording.isPreparing
    // The microphone is requested at most once per recording session and device
    var audioRequested by rememberSaveable(
        cardState.recordingStartedAt,
        cardState.device?.address,
        active,
    ) { mutableStateOf(false) }
    // Unlike audioRequested, this is not keyed on the device address, so it resets on a new start
    // time or a change of active, not on a device change alone.
    var audioDenied by rememberSaveable(cardState.recordingStartedAt, active) { mutableStateOf(false) }
    val audioPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        microphoneGranted = granted
        audioDenied = !granted
        // A grant retries audio right away as well as updating microphoneGranted.
        if (granted) CardRecordingPreview.action(context, "card-preview-retry-audio")
    }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Rechecked on every resume because the permission can be changed in system
                    // settings while the app is paused.
                    microphoneGranted = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO,
                    ) == PackageManager.PERMISSION_GRANTED
                    resumed = true
                }

                Lifecycle.Event.ON_PAUSE -> resumed = false
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer stops a replaced lifecycle or a left composition from still
        // writing this state.
        onDispose { lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(active, resumed, microphoneGranted, audioRequested, playbackActive) {
        if (!active) {
            // Identity check: the service is stopped only when its preview belongs to this model,
            // so another card's preview keeps running.
            if (CardRecordingPreview.model === model) {
                context.stopService(Intent(context, CardRecordingPreviewService::class.java))
            }
        } else if (resumed) {
            CardRecordingPreview.ensure(context, model)
            if (playbackActive && !microphoneGranted && !audioRequested) {
                // Set before launching because the permission dialog pauses and resumes the
                // activity, which reruns this effect, and the flag keeps it from asking again.
                audioRequested = true
                audioPermission.launch(Manifest.permission.RECORD_AUDIO)
            }
            if (playbackActive && microphoneGranted) {
                CardRecordingPreview.action(context, "card-preview-retry-audio")
            }
        }
    }
    LaunchedEffect(active, playbackActive) {
        if (!active || !playbackActive) {
            // Clearing here keeps a stale denial or failure from opening the dialog in a later
            // session.
            audioDenied = false
            CardRecordingPreview.clearFailure()
        }
    }
    if (active && ((playbackActive && audioDenied) || failure)) {
        RecorderAlertDialog(
            onDismissRequest = {
                audioDenied = false
                CardRecordingPreview.clearFailure()
            },
            confirmButton = {
                RecorderTextButton(onClick = {
                    audioDenied = false
                    CardRecordingPreview.clearFailure()
                    if (microphoneGranted) {
                        // With permission, the preview is ensured again before retrying. Without
                        // it, the request below ignores audioRequested and asks again.
                        CardRecordingPreview.ensure(context, model)
                        CardRecordingPreview.action(context, "card-preview-retry-audio")
                    } else {
                        audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Text(stringResource(R.string.card_preview_allow)) }
            },
            title = { Text(stringResource(R.string.card_preview_title)) },
            text = {
                Text(
                    stringResource(
                        if (audioDenied) R.string.card_preview_permission else R.string.card_preview_unavailable,
                    ),
                )
            },
            dismissButton = {
                RecorderTextButton(onClick = {
                    audioDenied = false
                    CardRecordingPreview.clearFailure()
                }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
