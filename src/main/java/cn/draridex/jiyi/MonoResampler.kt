/*
 * Streams mono 16-bit PCM from one sample rate to another as little-endian bytes. Input sample i
 * sits at i * targetRate on a shared grid, and each output step adds sourceRate. State carries
 * across convert calls, so interpolation continues over chunk boundaries. Equal rates pass
 * through, whole-number downsampling ratios pick samples, and other ratios interpolate linearly;
 * finish pads the tail.
 */
package cn.draridex.jiyi

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MonoResampler(private val sourceRate: Int, private val targetRate: Int = 16000) {
    private var nextPosition = 0L
    /**
     * Index of the last consumed input sample; -1 until the first one arrives.
     */
    private var inputIndex = -1L
    private var previous: Short = 0

    init {
        require(sourceRate > 0 && targetRate > 0)
    }

    fun convert(input: ShortArray): ByteArray {
        if (sourceRate == targetRate) {
            inputIndex += input.size
            nextPosition += input.size.toLong() * sourceRate
            if (input.isNotEmpty()) previous = input.last()
            return ByteBuffer.allocate(input.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                .also { it.asShortBuffer().put(input) }
                .array()
        }
        val endIndex = inputIndex + input.size
        // Counts grid positions up to the chunk's last sample; e.g. 48000 to 16000 with 6 fresh
        // samples gives (5*16000 - 0)/48000 + 1 = 2 outputs.
        val outputSize = if (nextPosition <= endIndex.toLong() * targetRate) {
            ((endIndex.toLong() * targetRate - nextPosition) / sourceRate + 1L).toInt()
        } else {
            0
        }
        val output = ByteArray(outputSize * 2)
        var out = 0
        // Writes one little-endian sample, linearly interpolated from the previous sample when one exists.
        fun writeAt(position: Long, otherIndex: Long?, current: Short) {
            var value = current.toInt()
            if (otherIndex != null) {
                val basePosition = (otherIndex - 1L) * targetRate
                // The fraction lies in (0, 1], because positions at or before the previous sample
                // were already written.
                val fraction = (position - basePosition).toDouble() / targetRate
                value = (previous + (current - previous) * fraction).toInt()
            }
            output[out++] = value.toByte()
            output[out++] = (value shr 8).toByte()
            nextPosition += sourceRate
        }
        // Integer downsampling ratio: pick samples directly without interpolation.
        if (sourceRate % targetRate == 0) {
            repeat(outputSize) {
                // Maps a grid position to an index in this chunk; in that example positions 0 and
                // 48000 give indices 0 and 3.
                val value = input[(nextPosition / targetRate - inputIndex - 1L).toInt()]
                output[out++] = value.toByte()
                output[out++] = (value.toInt() shr 8).toByte()
                nextPosition += sourceRate
            }
            inputIndex = endIndex
            if (input.isNotEmpty()) previous = input.last()
            return output
        }
        input.forEach { value ->
            inputIndex++
            while (nextPosition <= inputIndex * targetRate) {
                writeAt(nextPosition, inputIndex.takeIf { it > 0L }, value)
            }
            previous = value
        }
        check(out == output.size)
        return output
    }

    fun finish(): ByteArray {
        val output = ByteArrayOutputStream()
        // Repeats the last sample for positions before where the next input sample would sit.
        while (nextPosition < (inputIndex + 1L) * targetRate) {
            output.write(previous.toInt() and 0xff)
            output.write((previous.toInt() shr 8) and 0xff)
            nextPosition += sourceRate
        }
        return output.toByteArray()
    }
}
