/*
 * Returns the largest absolute sample in little-endian 16-bit PCM, or 0 for empty input.
 */
package cn.draridex.jiyi

import kotlin.math.abs

fun pcm16Peak(pcm: ByteArray): Int {
    require(pcm.size % 2 == 0) { "PCM16 requires complete samples" }
    var peak = 0
    var index = 0
    while (index < pcm.size) {
        // Bytes 00 80 give -32768; abs on the Int yields 32768.
        val sample = ((pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)).toShort()
        peak = maxOf(peak, abs(sample.toInt()))
        index += 2
    }
    return peak
}
