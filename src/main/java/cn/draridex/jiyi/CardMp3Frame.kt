package cn.draridex.jiyi

/**
 * Audio bytes of one MP3 frame, with its sample rate and channel count.
 */
data class CardMp3Frame(
    val bytes: ByteArray,
    val sampleRate: Int,
    val channels: Int,
)
