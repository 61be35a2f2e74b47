/*
 * Emits a predefined tick vibration for section boundaries, dropping calls that come too soon
 * after the last tick or when no vibrator is available.
 */
package cn.draridex.jiyi

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * A small segment-boundary tick, rate-limited to at most one vibration effect every 65 ms.
 */
class RecordSectionHaptics(context: Context) {
    /**
     * API 31 and later reach the vibrator through VibratorManager, and either path may yield null.
     */
    private val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    } else {
        context.getSystemService(Vibrator::class.java)
    }
    private var lastTick = 0L

    fun tick() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastTick < 65L) return
        val target = vibrator ?: return
        if (!target.hasVibrator()) return
        // The timestamp advances only when a vibration is actually requested.
        lastTick = now
        target.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
    }
}
