/*
 * Holds a block of PCM samples with their sample rate and channel count.
 */
package cn.draridex.jiyi

data class Mp3PcmChunk(
    val samples: ShortArray,
    val sampleRate: Int,
    val channels: Int
)
