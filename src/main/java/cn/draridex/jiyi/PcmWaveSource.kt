/*
 * Locates the 16-bit PCM payload inside a WAVE file and streams it as little-endian samples.
 * inspect walks the RIFF chunk list once, checks the format chunk and returns the data chunk's
 * offset, length, rate and channel count, or null on any mismatch or I/O error. read reopens the
 * file, seeks to that offset and hands sample blocks with a completion fraction to a suspending
 * callback.
 */
package cn.draridex.jiyi

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

data class PcmWaveSource(
    val file: File,
    val offset: Long,
    val bytes: Long,
    val sampleRate: Int,
    val channels: Int
) {
    companion object {
        // Accepts only RIFF/WAVE files holding 16-bit PCM, mono or stereo, 8..192 kHz.
        fun inspect(file: File): PcmWaveSource? = runCatching {
            RandomAccessFile(file, "r").use { raf ->
                if (raf.length() < 44) return null
                // "RIFF"
                if (raf.readInt() != 0x52494646) return null
                // The RIFF size is read as little-endian unsigned; end adds the 8-byte header, so
                // a size of 36 gives end 44.
                val riffSize = java.lang.Integer.reverseBytes(raf.readInt()).toLong() and 0xffff_ffffL
                val end = riffSize + 8
                // "WAVE"
                if (end > raf.length() || end < 44 || raf.readInt() != 0x57415645) return null
                var rate = 0
                var channels = 0
                var chunk = 0
                // The scan stops after 128 chunks and returns null if no data chunk was found.
                while (chunk < 128) {
                    if (raf.filePointer + 8 > end) return null
                    val id = raf.readInt()
                    val size = java.lang.Integer.reverseBytes(raf.readInt()).toLong() and 0xffff_ffffL
                    val begin = raf.filePointer
                    val next = begin + size
                    if (next > end) return null
                    // "fmt "
                    if (id == 0x666d7420) {
                        // Bytes past the first 16 in the fmt chunk are skipped by the seek below.
                        if (size < 16) return null
                        val fmt = ByteArray(16)
                        raf.readFully(fmt)
                        val buffer = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                        if (buffer.short.toInt() != 1) return null
                        channels = buffer.short.toInt()
                        rate = buffer.int
                        val bytesPerSecond = buffer.int.toLong() and 0xffff_ffffL
                        val blockAlign = buffer.short.toInt()
                        val bits = buffer.short.toInt()
                        // For example, stereo at 44100 Hz needs blockAlign 4 and 176400 bytes per
                        // second.
                        if (channels !in 1..2 || rate !in 8_000..192_000 || bits != 16 ||
                            blockAlign != channels * 2 ||
                            bytesPerSecond != rate.toLong() * blockAlign
                        ) return null
                    // "data"
                    } else if (id == 0x64617461) {
                        // A data chunk before fmt leaves rate at 0 and is rejected; the size must
                        // hold whole frames.
                        if (rate == 0 || size == 0L || size % (channels * 2) != 0L) return null
                        return PcmWaveSource(file, begin, size, rate, channels)
                    }
                    // Chunks are padded to an even size.
                    raf.seek(next + size % 2)
                    chunk += 1
                }
                null
            }
        }.getOrNull()
    }

    suspend fun read(write: suspend (ShortArray, Double) -> Unit) {
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            var left = bytes
            // Rounded down to whole frames, so no block splits a frame.
            val buffer = ByteArray(65_536 / (channels * 2) * (channels * 2))
            while (left > 0) {
                // Cancellation is checked before each block is read.
                coroutineContext.ensureActive()
                val count = minOf(left, buffer.size.toLong()).toInt()
                raf.readFully(buffer, 0, count)
                val samples = ShortArray(count / 2)
                ByteBuffer.wrap(buffer, 0, count)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                    .get(samples)
                left -= count
                // With 100000 data bytes, the first call reports 65536 / 100000 = 0.65536 and the
                // last reports 1.0.
                write(samples, (bytes - left).toDouble() / bytes)
            }
        }
    }
}
