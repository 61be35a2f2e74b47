/*
 * Shows playback of a recorded audio file inside a card, with controls, marks and an optional
 * transcript that follows the playhead. The two RecordingPlayback overloads only pass their
 * arguments on to RecordingSourcePlayback. RecordingLocalPlayback owns a RecordingPlayer,
 * remembered per path and clip window. That player is prepared when its effect starts, suspended
 * on ON_STOP, reactivated on ON_START and released on dispose. Separate effects pause it while
 * recording, retry a failed play once, and poll its position every 200 ms while it plays.
 */
package cn.draridex.jiyi

import android.media.AudioManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Unpacks a HistoryRecord into the source-playback call, taking the clip window and card keys from
 * the record.
 */
@Composable
fun RecordingPlayback(
    record: HistoryRecord,
    recording: Boolean = false,
    transcriptModifier: Modifier = Modifier,
    onSpeakerChange: ((String) -> Unit)? = null
) {
    RecordingSourcePlayback(
        path = record.audioPath,
        marks = record.marks,
        segments = record.result.segments,
        recording = recording,
        transcriptModifier = transcriptModifier,
        sourceKey = record.cardSourceKey,
        deviceKey = record.cardDeviceKey,
        audioStartMs = record.audioStartMs,
        audioDurationMs = record.audioDurationMs,
        onSpeakerChange = onSpeakerChange
    )
}
/**
 * Overload for callers that hold only a path and marks; every other source parameter keeps its
 * default.
 */
@Composable
fun RecordingPlayback(
    audioPath: String,
    marks: List<Long>,
    segments: List<TimedSpeech> = emptyList(),
    recording: Boolean = false,
    transcriptModifier: Modifier = Modifier
) {
    RecordingSourcePlayback(audioPath, marks, segments, recording, transcriptModifier)
}
@Composable
fun RecordingLocalPlayback(
    audioPath: String,
    marks: List<Long>,
    segments: List<TimedSpeech> = emptyList(),
    recording: Boolean = false,
    transcriptModifier: Modifier = Modifier,
    audioStartMs: Long = 0L,
    audioDurationMs: Long = -1L,
    onSpeakerChange: ((String) -> Unit)? = null
) {
    val context = LocalContext.current
    val audioManager = context.getSystemService(AudioManager::class.java)
    // Keyed on path, start and duration, so a change to any of them builds a new player; the
    // disposable effect below then releases the old one. The !! throws if the AudioManager lookup
    // returns null.
    val player = remember(audioPath, audioStartMs, audioDurationMs) {
        RecordingPlayer(audioPath, audioManager!!, audioStartMs, audioDurationMs)
    }
    // Converts the player's position to a Long for the transcript; remembering it per player gives
    // each new player its own derived state.
    val transcriptPosition = remember(player) { derivedStateOf { player.position.toLong() } }
    // Cleared when the user scrolls the transcript and set again by any seek, toggle, jump or
    // segment tap, so auto-scroll resumes after explicit playback input.
    val followTranscript = remember(player) { mutableStateOf(true) }
    // Limits the automatic retry below to one attempt; the manual retry button clears it so a
    // later failure can retry automatically again.
    val retriedOnce = remember(player) { mutableStateOf(false) }
    // Resolved during composition because the toggle callback runs outside composition and cannot
    // call stringResource.
    val playBusy = stringResource(R.string.playback_audio_busy)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on player and lifecycle, so a change to either re-prepares the player and re-registers
    // the observer. onDispose removes the observer before release, so no later lifecycle event
    // reaches a released player.
    DisposableEffect(player, lifecycle) {
        player.prepare()
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                player.suspendPlayback()
            }
            if (event == Lifecycle.Event.ON_START) {
                player.activate()
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player.release()
        }
    }
    // Starting a recording pauses playback; ending it does not resume it.
    LaunchedEffect(recording, player) {
        if (recording) {
            player.pause()
        }
    }
    // A playback failure is retried once automatically after a short delay
    LaunchedEffect(player, player.error) {
        // Only the play-failed error triggers this; other errors wait for the button. Example: the
        // first failure sets the flag, waits 600 ms and prepares again; a second failure stays on
        // screen with the retry button.
        if (player.error == R.string.playback_play_failed && !retriedOnce.value) {
            retriedOnce.value = true
            delay(PlaybackRetryDelayMillis)
            player.prepare()
        }
    }
    // Restarts whenever playing changes; the loop ends once playing is false, so nothing polls
    // while paused.
    LaunchedEffect(player, player.playing) {
        while (player.playing) {
            player.refreshPosition()
            delay(PlaybackPollIntervalMillis)
        }
    }
    Card(
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = recorderSurface)
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            RecordingOutputStatus()
            // Recording takes precedence over an error, and an error over the controls.
            if (recording) {
                Text(stringResource(R.string.playback_recording_hint))
            } else if (player.error != 0) {
                Text(stringResource(player.error), color = recorderMuted)
                RecorderTextButton(
                    onClick = {
                        retriedOnce.value = false
                        player.prepare()
                    },
                    shape = recorderActionShape
                ) {
                    Text(stringResource(R.string.playback_retry))
                }
            } else {
                LocalPlaybackControls(
                    player = player,
                    marks = marks,
                    seek = { value: Long ->
                        followTranscript.value = true
                        player.seek(value, player.playing)
                    },
                    toggle = {
                        followTranscript.value = true
                        if (player.playing || (player.seeking && player.resumeAfterSeek)) {
                            player.pause()
                        } else {
                            val started = player.play()
                            if (!started) {
                                // play returns false when playback could not start, and the busy
                                // text is shown as a toast.
                                TopToast.show(playBusy)
                            }
                        }
                    },
                    jump = { value: Long ->
                        followTranscript.value = true
                        player.seek(value, true)
                    }
                )
                if (segments.isNotEmpty()) {
                    // Keying on the segment list resets the transcript's composable state whenever
                    // the list changes.
                    key(segments) {
                        Text(
                            stringResource(R.string.aigc_transcript_notice),
                            color = recorderMuted,
                            style = MaterialTheme.typography.bodySmall
                        )
                        PlaybackTranscript(
                            segments = segments,
                            positionMs = transcriptPosition,
                            ready = player.ready,
                            follow = followTranscript.value,
                            onManualScroll = { followTranscript.value = false },
                            onSeek = { value: TimedSpeech ->
                                followTranscript.value = true
                                player.seek(value.startMs, true)
                            },
                            modifier = transcriptModifier,
                            onSpeakerChange = onSpeakerChange
                        )
                    }
                }
            }
        }
    }
}
@Composable
private fun LocalPlaybackControls(
    player: RecordingPlayer,
    marks: List<Long>,
    seek: (Long) -> Unit,
    toggle: () -> Unit,
    jump: (Long) -> Unit
) {
    // playing also covers a pending seek that resumes afterward, so the control shows the same
    // state the toggle callback acts on.
    PlaybackControls(
        position = player.position,
        duration = player.duration,
        ready = player.ready,
        playing = player.playing || (player.seeking && player.resumeAfterSeek),
        speed = player.speed,
        marks = marks,
        seek = seek,
        toggle = toggle,
        changeSpeed = player::changeSpeed,
        jump = jump
    )
}
/**
 * Interval between position refreshes while playing.
 */
private const val PlaybackPollIntervalMillis = 200L
/**
 * Wait before the single automatic re-prepare after a play failure.
 */
private const val PlaybackRetryDelayMillis = 600L
