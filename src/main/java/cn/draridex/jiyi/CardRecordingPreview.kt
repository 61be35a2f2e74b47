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
