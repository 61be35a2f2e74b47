/*
 * Keeps up to maxFallback of the first samples seen in a bounded fallback list, then pushes each
 * call's samples through the AINS stream and hands every processed frame to the consume callback;
 * a partial frame stays in frameIn until a later call fills it.
 */
package cn.draridex.jiyi

import kotlin.math.min

private class FallbackFeeder(
    private val fallback: MutableList<Short>,
    private val maxFallback: Int,
    private val ains: CardAinsStream,
    private val consume: suspend (ShortArray, Int) -> Unit,
) {
    suspend operator fun invoke(samples: ShortArray) {
        // The list only grows until maxFallback: with 900 stored and a limit of 1000, only the
        // first 100 samples of this call are kept.
        if (fallback.size < maxFallback) for (i in 0 until min(samples.size, maxFallback - fallback.size)) {
            fallback.add(samples[i])
        }
        // Feed the samples through the AINS stream in 256-sample frames
        val count = samples.size
        ains.run {
            if (count < 0 || count > samples.size) throw IllegalArgumentException("Failed requirement.")
            if (count == 0) return
            var off = 0
            while (off < count) {
                // n is capped by both the input left and the space left in the frame: with filled
                // = 200 and 100 samples left, 56 are copied and the frame is processed, then the
                // other 44 start the next frame.
                val n = min(count - off, 256 - filled)
                samples.copyInto(frameIn, filled, off, off + n)
                filled += n
                off += n
                if (filled == 256) {
                    filled = 0
                    val m = processSingleFrame()
                    // A frame that yields no output is neither counted nor passed to consume.
                    if (m > 0) {
                        emittedSamples += m.toLong()
                        consume(frameOut, m)
                    }
                }
            }
        }
    }
}
