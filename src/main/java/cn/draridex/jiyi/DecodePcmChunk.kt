/*
 * Downmixes and resamples one decoded chunk, creating the resampler on first use, and reports
 * progress as presentation time over duration at most every 250 ms.
 */
package cn.draridex.jiyi

import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal suspend fun decodePcmChunk(
    pcm: DecodedPcm,
    resampler: Ref.ObjectRef<MonoResampler?>,
    write: suspend (ByteArray) -> Unit,
    lastReport: Ref.LongRef,
    progress: suspend (Double) -> Unit,
    durationUs: Long
) {
    // The ref outlives this call, so the first chunk's sampleRate sets the resampler for all later
    // chunks.
    if (resampler.element == null) {
        resampler.element = MonoResampler(pcm.sampleRate)
    }
    val mono = if (pcm.channels == 1) pcm.samples else {
        ShortArray(pcm.samples.size / 2) { index ->
            ((pcm.samples[index * 2].toInt() + pcm.samples[index * 2 + 1].toInt()) / 2).toShort()
        }
    }
    write(checkNotNull(resampler.element).convert(mono))
    val now = SystemClock.elapsedRealtime()
    if (now - lastReport.element >= 250) {
        // For example, 30 s into a 120 s track gives 0.25; a zero duration reports 0.0.
        val fraction = if (durationUs > 0) {
            (pcm.presentationTimeUs.toDouble() / durationUs.toDouble()).coerceIn(0.0, 1.0)
        } else {
            0.0
        }
        progress(fraction)
        lastReport.element = now
    }
}
