/*
 * Stand-in for the sherpa-onnx speaker embedding API (com.k2fsa.sherpa.onnx), which is not served
 * here. Only the members the app calls exist. It loads no native library and no model: the
 * embedding is the shape of the voice's average spectrum (log energies in 40 log-spaced bands
 * between 80 Hz and 7.6 kHz over the frames that carry sound, with their mean taken out), so the
 * same voice gives close vectors and a voice with another pitch or timbre does not.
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
        val frame = frameLength(rate)
        val hop = rate / 100
        val edges = DoubleArray(BANDS + 1) { 80.0 * (7_600.0 / 80.0).pow(it.toDouble() / BANDS) }
        val window = DoubleArray(frame) { 0.5 - 0.5 * cos(2 * PI * it / (frame - 1)) }
        val bandOf = IntArray(FFT_SIZE / 2) { bin -> edges.indexOfLast { it <= bin.toDouble() * rate / FFT_SIZE } }
        val frames = ArrayList<DoubleArray>()
        val energies = ArrayList<Double>()
        var start = 0
        while (start + frame <= stream.samples.size) {
            val re = DoubleArray(FFT_SIZE)
            val im = DoubleArray(FFT_SIZE)
            var energy = 0.0
            for (index in 0 until frame) {
                val value = stream.samples[start + index].toDouble()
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
            start += hop
        }
        // Frames more than 20 dB below the loudest one are pauses and are left out.
        val loudest = energies.maxOrNull() ?: 0.0
        val voiced = frames.filterIndexed { index, _ -> energies[index] >= loudest * 0.01 }.ifEmpty { frames }
        val mean = DoubleArray(BANDS) { band -> voiced.sumOf { it[band] } / voiced.size }
        val level = mean.average()
        val centered = DoubleArray(BANDS) { mean[it] - level }
        val length = sqrt(centered.sumOf { it * it }).takeIf { it > 0.0 } ?: 1.0
        return FloatArray(BANDS) { (centered[it] / length).toFloat() }
    }

    fun release() {
        released = true
    }

    private companion object {
        const val BANDS = 40
        const val FFT_SIZE = 1024

        fun frameLength(sampleRate: Int) = sampleRate / 40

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
