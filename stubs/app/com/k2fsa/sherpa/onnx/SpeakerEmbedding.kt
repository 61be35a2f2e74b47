/*
 * Stand-in for the sherpa-onnx speaker embedding API (com.k2fsa.sherpa.onnx), which is not served
 * here. Only the members the app calls exist. It loads no native library and no model: the
 * embedding joins the shape of the voice's average spectrum (log energies in 32 log-spaced bands
 * between 200 Hz and 7.6 kHz over the frames that carry sound, level and tilt taken out) with a
 * histogram of its pitch, so the same voice gives close vectors and a voice with another pitch
 * or timbre does not.
 */
package com.k2fsa.sherpa.onnx

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

data class SpeakerEmbeddingExtractorConfig(
    val model: String,
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

class OnlineStream internal constructor() {
    internal val samples = ArrayList<Float>()
    internal var sampleRate = 16_000
    internal var finished = false
    internal var released = false

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        check(!released && !finished)
        this.sampleRate = sampleRate
        samples.forEach { this.samples += it }
    }

    fun inputFinished() {
        finished = true
    }

    fun release() {
        released = true
        samples.clear()
    }
}

class SpeakerEmbeddingExtractor(val config: SpeakerEmbeddingExtractorConfig) {
    private var released = false

    fun createStream(): OnlineStream {
        check(!released)
        return OnlineStream()
    }

    /**
     * Ready once the input is finished and holds at least one analysis frame.
     */
    fun isReady(stream: OnlineStream): Boolean =
        !released && !stream.released && stream.finished && stream.samples.size >= frameLength(stream.sampleRate)

    fun compute(stream: OnlineStream): FloatArray {
        check(isReady(stream))
        val rate = stream.sampleRate
        val samples = stream.samples
        val frame = frameLength(rate)
        val hop = rate / 100
        val edges = DoubleArray(BANDS + 1) { LOW_HZ * (HIGH_HZ / LOW_HZ).pow(it.toDouble() / BANDS) }
        val bandOf = IntArray(FFT_SIZE / 2) { bin -> edges.indexOfLast { it <= bin.toDouble() * rate / FFT_SIZE } }
        val window = DoubleArray(frame) { 0.5 - 0.5 * cos(2 * PI * it / (frame - 1)) }
        val frames = ArrayList<DoubleArray>()
        val energies = ArrayList<Double>()
        val starts = ArrayList<Int>()
        var start = 0
        while (start + frame <= samples.size) {
            val re = DoubleArray(FFT_SIZE)
            val im = DoubleArray(FFT_SIZE)
            var energy = 0.0
            for (index in 0 until frame) {
                val value = samples[start + index].toDouble()
                energy += value * value
                re[index] = value * window[index]
            }
            fft(re, im)
            val bands = DoubleArray(BANDS)
            for (bin in 1 until FFT_SIZE / 2) {
                val band = bandOf[bin]
                if (band in 0 until BANDS) bands[band] += re[bin] * re[bin] + im[bin] * im[bin]
            }
            frames += DoubleArray(BANDS) { ln(bands[it] + 1e-10) }
            energies += energy / frame
            starts += start
            start += hop
        }
        // Frames more than 20 dB below the loudest one are pauses and are left out.
        val loudest = energies.maxOrNull() ?: 0.0
        val voiced = frames.indices.filter { energies[it] >= loudest * 0.01 }.ifEmpty { frames.indices.toList() }
        val mean = DoubleArray(BANDS) { band -> voiced.sumOf { frames[it][band] } / voiced.size }
        // The straight-line trend over the bands (overall level and tilt) is taken out, leaving
        // where this voice has its peaks and valleys.
        val middle = (BANDS - 1) / 2.0
        val level = mean.average()
        val slope = mean.indices.sumOf { (it - middle) * (mean[it] - level) } / mean.indices.sumOf { (it - middle) * (it - middle) }
        val shape = unit(DoubleArray(BANDS) { mean[it] - level - slope * (it - middle) })
        // How often each pitch occurs over the voiced frames, in bins a ninth of an octave wide,
        // each count shared with its neighbours so close pitches still overlap.
        val pitches = DoubleArray(PITCH_BINS)
        voiced.forEach { index ->
            val f0 = pitch(samples, starts[index], rate) ?: return@forEach
            val bin = (ln(f0 / PITCH_LOW_HZ) / ln(PITCH_HIGH_HZ / PITCH_LOW_HZ) * PITCH_BINS).toInt().coerceIn(0, PITCH_BINS - 1)
            pitches[bin] += 0.5
            if (bin > 0) pitches[bin - 1] += 0.25
            if (bin < PITCH_BINS - 1) pitches[bin + 1] += 0.25
        }
        val melody = unit(pitches)
        return unit(shape + melody).let { vector -> FloatArray(vector.size) { vector[it].toFloat() } }
    }

    fun release() {
        released = true
    }

    private companion object {
        const val BANDS = 32
        const val FFT_SIZE = 1024
        const val LOW_HZ = 200.0
        const val HIGH_HZ = 7_600.0
        const val PITCH_BINS = 24
        const val PITCH_LOW_HZ = 70.0
        const val PITCH_HIGH_HZ = 400.0

        fun frameLength(sampleRate: Int) = sampleRate / 40

        fun unit(vector: DoubleArray): DoubleArray {
            val length = sqrt(vector.sumOf { it * it })
            return if (length == 0.0) vector else DoubleArray(vector.size) { vector[it] / length }
        }

        /**
         * The pitch of the 40 ms from start by autocorrelation, or null when no lag between
         * 70 Hz and 400 Hz repeats the signal clearly (unvoiced sound or noise).
         */
        fun pitch(samples: List<Float>, start: Int, rate: Int): Double? {
            val length = rate / 25
            if (start + length > samples.size) return null
            val minLag = (rate / PITCH_HIGH_HZ).toInt()
            val maxLag = (rate / PITCH_LOW_HZ).toInt().coerceAtMost(length / 2)
            val span = length - maxLag
            // Correlation of the window with itself shifted by each lag, scaled to -1..1.
            val correlation = DoubleArray(maxLag + 1)
            for (lag in minLag..maxLag) {
                var sum = 0.0
                var left = 0.0
                var right = 0.0
                for (index in 0 until span) {
                    val a = samples[start + index].toDouble()
                    val b = samples[start + index + lag].toDouble()
                    sum += a * b
                    left += a * a
                    right += b * b
                }
                correlation[lag] = if (left == 0.0 || right == 0.0) 0.0 else sum / sqrt(left * right)
            }
            var lag = (minLag..maxLag).maxBy { correlation[it] }
            if (correlation[lag] < 0.6) return null
            // The best lag may be two periods; its half is taken while that repeats the signal
            // nearly as well.
            while (lag / 2 >= minLag) {
                val half = (lag / 2 - 1..lag / 2 + 1).filter { it >= minLag }.maxBy { correlation[it] }
                if (correlation[half] < correlation[lag] * 0.85) break
                lag = half
            }
            return rate.toDouble() / lag
        }

        // In-place iterative radix-2 transform of FFT_SIZE points.
        fun fft(re: DoubleArray, im: DoubleArray) {
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) {
                    j = j xor bit
                    bit = bit shr 1
                }
                j = j xor bit
                if (i < j) {
                    re[i] = re[j].also { re[j] = re[i] }
                    im[i] = im[j].also { im[j] = im[i] }
                }
            }
            var size = 2
            while (size <= n) {
                val angle = -2 * PI / size
                for (begin in 0 until n step size) {
                    for (k in 0 until size / 2) {
                        val wr = cos(angle * k)
                        val wi = sin(angle * k)
                        val a = begin + k
                        val b = a + size / 2
                        val tr = re[b] * wr - im[b] * wi
                        val ti = re[b] * wi + im[b] * wr
                        re[b] = re[a] - tr
                        im[b] = im[a] - ti
                        re[a] += tr
                        im[a] += ti
                    }
                }
                size = size shl 1
            }
        }
    }
}
