/*
 * Bundles decoded 16-bit PCM samples with sample rate, channel count and microsecond timestamp.
 */
package cn.draridex.jiyi

data class DecodedPcm(
    val samples: ShortArray,
    val sampleRate: Int,
    val channels: Int,
    val presentationTimeUs: Long
)
