/*
 * Process-wide holder of the card preview's observable state: latest snapshot, failure flag, audio
 * source and microphone-permission need. Each is exposed read-only, while the setters write the
 * mutable flows. ensure binds a RecordingCardModel and starts the preview foreground service;
 * running is written elsewhere, and action forwards commands to the service only while it is true.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

object CardRecordingPreview {
    private val mutable = MutableStateFlow(RecordingSnapshot())
    val state = mutable.asStateFlow()
    private val failures = MutableStateFlow(false)
    val failed = failures.asStateFlow()
    private val audioSource = MutableStateFlow(CardPreviewSource.WAITING)
    val source = audioSource.asStateFlow()
    private val permission = MutableStateFlow(false)
    val needsMicrophone = permission.asStateFlow()
    internal var model: RecordingCardModel? = null
        private set
    @Volatile internal var running = false

    fun update(snapshot: RecordingSnapshot) {
        mutable.value = snapshot
    }

    fun fail() {
        failures.value = true
    }

    fun clearFailure() {
        failures.value = false
    }

    fun source(value: CardPreviewSource) {
        audioSource.value = value
    }

    fun needMicrophone(value: Boolean) {
        permission.value = value
    }

    /**
     * Skips restarting when the service is running for the same owner. The owner is recorded
     * before starting, even if the start then throws, which sets the failure flag and returns
     * false.
     */
    fun ensure(context: Context, owner: RecordingCardModel): Boolean {
        if (running && model == owner) return true
        model = owner
        return runCatching {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CardRecordingPreviewService::class.java),
            )
        }.fold({ true }, {
            fail()
            false
        })
    }

    fun action(context: Context, action: String) {
        if (running) {
            context.startService(
                Intent(context, CardRecordingPreviewService::class.java).setAction(action)
            )
        }
    }
}

/*
 * Computes a card recorder's elapsed time as banked milliseconds plus a live span since the last
 * tick, and maps notification actions to new recording states. The clock helper rebases banked
 * time on each state change, and the snapshot combines card state with preview amplitudes.
 */
/**
 * Live time is added only while connected, recording is 1 and a tick exists. For example, banked
 * 5000, tick 1000 and now 3000 give 7000.
 */
internal fun cardRecordingElapsed(state: CardUiState, now: Long): Long {
    val tick = state.cardTickAt
    val live = if (state.connected && tick > 0 && state.info?.recording == 1) {
        (now - tick).coerceAtLeast(0)
    } else {
        0L
    }
    return state.cardElapsedMs + live
}

internal fun CardAction.recordingStateAfterNotification(current: Int): Int? = when (this) {
    // Each action applies only from its expected state, so a repeated or out-of-order action
    // yields null.
    CardAction.START -> 1.takeIf { current == 0 }
    CardAction.PAUSE -> 2.takeIf { current == 1 }
    CardAction.RESUME -> 1.takeIf { current == 2 }
    CardAction.STOP -> 0.takeIf { current in 1..2 }
    else -> null
}

internal fun CardUiState.withCardRecordingClock(
    recording: Int,
    now: Long,
    started: Boolean = connected && info?.recording == 0 && recording == 1,
): CardUiState {
    // Without a fresh start or an already known timer, the clock stays unknown and all counters
    // reset to zero.
    val active = recording in 1..2 && (started || cardTimerKnown)
    return copy(
        lastRecording = recording,
        cardElapsedMs = if (active && !started) cardRecordingElapsed(this, now) else 0,
        cardTickAt = if (active && recording == 1) now else 0,
        cardTimerKnown = active,
    )
}

internal fun cardRecordingSnapshot(
    card: CardUiState,
    preview: RecordingSnapshot,
    now: Long,
): RecordingSnapshot {
    // Uses the last recorded state when device info is absent.
    val state = card.info?.recording ?: card.lastRecording
    return RecordingSnapshot(
        isRecording = state in 1..2,
        startedAt = card.recordingStartedAt,
        paused = card.info?.recording == 2 || !card.connected,
        elapsedMs = cardRecordingElapsed(card, now),
        amplitudes = preview.amplitudes,
        marks = card.recordingMarks,
        inputName = card.device?.name.orEmpty(),
        subtitle = card.recordingSubtitle,
    )
}
