package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec

/**
 * Audio bytes of one MP3 frame, with its sample rate and channel count.
 */
data class CardMp3Frame(
    val bytes: ByteArray,
    val sampleRate: Int,
    val channels: Int,
)

/**
 * Splits a live MP3 byte stream into whole frames for the realtime decoder. Bytes that do not
 * start a valid frame header are skipped one at a time, and a frame cut off at the end of a chunk
 * waits for the next chunk.
 */
class CardMp3Frames {
    private var pending = ByteArray(0)

    fun offer(bytes: ByteArray): List<CardMp3Frame> {
        pending += bytes
        val frames = ArrayList<CardMp3Frame>()
        var offset = 0
        while (pending.size - offset >= 4) {
            val length = AudioCodec.mp3FrameLength(pending, offset, pending.size - offset)
            if (length <= 4) {
                offset++
                continue
            }
            if (pending.size - offset < length) break
            val version = pending[offset + 1].toInt() shr 3 and 0b11
            // MPEG-1 keeps the table rate, MPEG-2 halves it and MPEG-2.5 quarters it.
            val sampleRate = intArrayOf(44_100, 48_000, 32_000)[pending[offset + 2].toInt() shr 2 and 0b11] /
                when (version) {
                    3 -> 1
                    2 -> 2
                    else -> 4
                }
            // Channel mode 3 is single channel; every other mode carries two.
            val channels = if (pending[offset + 3].toInt() shr 6 and 0b11 == 0b11) 1 else 2
            frames += CardMp3Frame(pending.copyOfRange(offset, offset + length), sampleRate, channels)
            offset += length
        }
        pending = pending.copyOfRange(offset, pending.size)
        return frames
    }
}
