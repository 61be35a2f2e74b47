/*
 * Encodes PCM chunks into an MP3 file while a caller-supplied producer is still generating them.
 * The producer runs in the calling coroutine and sends chunks through a small channel. A separate
 * coroutine on the default dispatcher reads that channel, buffers the samples into fixed blocks
 * and encodes them. When the producer returns, the channel is closed, the encoder flushes and
 * closes, and the function returns the total frame count.
 */
package cn.draridex.jiyi

import com.github.axet.lamejni.Lame

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel

internal object StreamingMp3Encoder {
    suspend fun write(
        file: File,
        bitrate: Int = 64,
        produce: suspend (onChunk: suspend (Mp3PcmChunk) -> Unit) -> Unit,
    ): Long =
        coroutineScope {
        // Capacity 4 gives backpressure: when the encoder falls four chunks behind, send suspends
        // the producer.
        val input = Channel<Mp3PcmChunk>(capacity = 4)
        val encoding =
            async(Dispatchers.Default) {
                var lame: Lame? = null
                var sampleRate = 0
                var channelCount = 0
                var pcm = ShortArray(0)
                var count = 0
                var totalFrames = 0L
                var tail = ByteArray(0)
                try {
                    FileOutputStream(file).buffered().use { out ->
                        for (chunk in input) {
                            coroutineContext.ensureActive()
                            require(chunk.channels in 1..2 && chunk.sampleRate > 0)
                            // Samples are interleaved, so a stereo chunk must hold an even number
                            // of shorts.
                            require(chunk.samples.size % chunk.channels == 0)
                            if (chunk.samples.isEmpty()) continue

                            // The first non-empty chunk fixes the sample rate and channel count
                            // for the whole file.
                            if (lame == null) {
                                sampleRate = chunk.sampleRate
                                channelCount = chunk.channels
                                lame =
                                    ConstantBitrateLame().also { encoder ->
                                        if (!ConstantBitrateLame.available()) encoder.open(channelCount, sampleRate, bitrate, 5)
                                        else encoder.openCbr(
                                            channelCount,
                                            sampleRate,
                                            bitrate,
                                            5,
                                        )
                                    }
                                // Holds 8192 frames, so a stereo buffer is 16384 shorts.
                                pcm = ShortArray(channelCount * 8192)
                            }

                            check(
                                sampleRate == chunk.sampleRate &&
                                    channelCount == chunk.channels,
                            ) {
                                "Audio format changed midstream"
                            }

                            var offset = 0
                            while (offset < chunk.samples.size) {
                                // Fills the buffer in full blocks: a stereo chunk of 20000 shorts
                                // arriving at count 0 encodes 16384 and leaves 3616 buffered.
                                val n = minOf(chunk.samples.size - offset, pcm.size - count)
                                chunk.samples.copyInto(pcm, count, offset, offset + n)
                                count += n
                                offset += n
                                if (count == pcm.size) {
                                    out.write(checkNotNull(lame).encode(pcm, 0, count))
                                    count = 0
                                }
                            }
                            // A stereo chunk of 20000 shorts adds 10000 frames.
                            totalFrames += chunk.samples.size / channelCount
                        }

                        if (totalFrames <= 0L) error("Empty audio")
                        val encoder = checkNotNull(lame)
                        if (count > 0) out.write(encoder.encode(pcm, 0, count))
                        // A zero-length encode call runs after the leftover samples, and its
                        // output is written before close.
                        out.write(encoder.encode(ShortArray(0), 0, 0))
                        // Cleared before close so the catch block cannot close the encoder a
                        // second time.
                        lame = null
                        tail = encoder.close()
                    }
                    // Bytes returned by close() overwrite the start of the file.
                    if (tail.isNotEmpty()) {
                        // Mode "rw" writes from offset 0 without truncating the file.
                        RandomAccessFile(file, "rw").use { it.write(tail) }
                    }
                    totalFrames
                } catch (t: Throwable) {
                    lame?.let { runCatching { it.close() } }
                    throw t
                }
            }

        try {
            produce { chunk ->
                input.send(chunk)
            }
        } finally {
            // Closing in finally ends the encoder loop whether produce returns or throws.
            input.close()
        }
        encoding.await()
    }
}
