/*
 * Downmixes one chunk to mono, writes the resampled bytes, and reports elapsedUs only when 250 ms
 * have passed since the timestamp kept in lastReport.
 */
package cn.draridex.jiyi

import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal suspend fun decodeChunk(
    wave: PcmWaveSource,
    sourceFrames: ShortArray,
    elapsedUs: Double,
    write: suspend (ByteArray) -> Unit,
    resampler: MonoResampler,
    lastReport: Ref.LongRef,
    progress: suspend (Double) -> Unit
) {
    val mono = if (wave.channels == 1) {
        sourceFrames
    } else {
        // Samples are read as stereo pairs and averaged, e.g. 100 and 300 give 200; an odd
        // trailing sample is dropped.
        ShortArray(sourceFrames.size / 2) { index ->
            ((sourceFrames[index * 2].toInt() + sourceFrames[index * 2 + 1].toInt()) / 2).toShort()
        }
    }
    write(resampler.convert(mono))
    val now = SystemClock.elapsedRealtime()
    if (now - lastReport.element >= 250) {
        progress(elapsedUs)
        lastReport.element = now
    }
}
