/*
 * Decodes an AAC track into PCM chunks with MediaCodec in asynchronous mode, with its callbacks
 * running on a private HandlerThread. Input callbacks pull samples from the extractor. Output
 * callbacks turn each output buffer into a DecodedPcm and push it into a small bounded channel.
 * The suspending caller drains that channel and hands each chunk to write. Closing the channel,
 * normally or with a failure, ends the drain loop. Teardown is posted to the same handler, so stop
 * and release run on the callbacks' thread.
 */
package cn.draridex.jiyi

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.annotation.RequiresApi
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.trySendBlocking

object AsyncAudioDecoder {
    /**
     * Only AAC qualifies; any other MIME type, or none, gives false.
     */
    fun supports(format: MediaFormat): Boolean =
        format.getString(MediaFormat.KEY_MIME) == MediaFormat.MIMETYPE_AUDIO_AAC

    /**
     * Returns after end of stream; throws on a codec or callback failure, on 30 seconds without a
     * chunk, or when no frames were decoded.
     */
    suspend fun decode(
        extractor: MediaExtractor,
        format: MediaFormat,
        write: suspend (DecodedPcm) -> Unit
    ) {
        // Capacity 4 limits how far decoding runs ahead of write; when the channel is full,
        // trySendBlocking blocks the handler thread and so pauses all callbacks.
        val output = Channel<DecodedPcm>(4)
        // Set before teardown; guarded checks it so late callbacks do nothing.
        val closing = AtomicBoolean(false)
        val thread = HandlerThread("jiyi-aac-decode").apply { start() }
        val handler = Handler(thread.looper)
        var decoder: MediaCodec? = null

        try {
            val codec = MediaCodec.createDecoderByType(checkNotNull(format.getString(MediaFormat.KEY_MIME)))
            decoder = codec
            // Batching needs both API 35 and the codec's multiple-frames feature; the result is
            // captured once by the callback.
            val batchDecoding = Build.VERSION.SDK_INT >= 35 && codec.codecInfo
                .getCapabilitiesForType(checkNotNull(format.getString(MediaFormat.KEY_MIME)))
                .isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_MultipleFrames)
            if (batchDecoding) {
                // These keys are written into the caller's format object before configure.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65_536)
                format.setInteger(MediaFormat.KEY_BUFFER_BATCH_MAX_OUTPUT_SIZE, 65_536)
                format.setInteger(MediaFormat.KEY_BUFFER_BATCH_THRESHOLD_OUTPUT_SIZE, 65_536)
            }
            codec.setCallback(object : MediaCodec.Callback() {
                private var channels = 0
                private var rate = 0
                private var encoding = AudioFormat.ENCODING_PCM_16BIT
                private var inputEnded = false

                // Exceptions in a callback close the channel with that failure, so the drain loop
                // rethrows it on the caller's side.
                private inline fun guarded(action: () -> Unit) {
                    if (closing.get()) return
                    try {
                        action()
                    } catch (failure: Throwable) {
                        output.close(failure)
                    }
                }

                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) = guarded {
                    // Once end of stream is queued, further input buffers are left unqueued.
                    if (inputEnded) return@guarded
                    val input = checkNotNull(codec.getInputBuffer(index))
                    input.clear()
                    if (batchDecoding && Build.VERSION.SDK_INT >= 35) {
                        // Pack up to 32 samples into one input buffer
                        val infos = ArrayDeque<MediaCodec.BufferInfo>()
                        // Samples are packed end to end. For example, samples of 300 and 250 bytes
                        // get offsets 0 and 300, and offset ends at 550.
                        var offset = 0
                        while (infos.size < 32) {
                            val size = extractor.sampleSize
                            // A negative size means no samples remain, so an empty end-of-stream
                            // entry is added at the current offset.
                            if (size < 0) {
                                infos.add(MediaCodec.BufferInfo().apply {
                                    set(offset, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                })
                                inputEnded = true
                                break
                            }
                            // A sample that does not fit stays in the extractor for the next
                            // buffer; if even the first one is too large, infos stays empty and
                            // the check below fails.
                            if (size > input.capacity() - offset) break
                            val read = extractor.readSampleData(input, offset)
                            check(read > 0)
                            infos.add(MediaCodec.BufferInfo().apply {
                                set(offset, read, extractor.sampleTime, 0)
                            })
                            offset += read
                            extractor.advance()
                        }
                        check(infos.isNotEmpty())
                        codec.queueInputBuffers(index, infos)
                        return@guarded
                    }
                    val size = extractor.readSampleData(input, 0)
                    if (size < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputEnded = true
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }

                override fun onOutputBufferAvailable(
                    codec: MediaCodec,
                    index: Int,
                    info: MediaCodec.BufferInfo
                ) = guarded {
                    val decoded = try {
                        // Empty and codec-config buffers yield no chunk, but they are still
                        // released and still checked for end of stream.
                        if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            // The output format must already have been received.
                            check(channels > 0 && rate > 0)
                            val buffer = checkNotNull(codec.getOutputBuffer(index)).order(ByteOrder.nativeOrder())
                            buffer.position(info.offset)
                            buffer.limit(info.offset + info.size)
                            val samples = if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                // Each 4-byte float is clamped and scaled. For example, 0.5f
                                // becomes 16383 after truncation.
                                ShortArray(info.size / 4) {
                                    (buffer.float.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
                                }
                            } else {
                                ShortArray(info.size / 2).also(buffer.asShortBuffer()::get)
                            }
                            // Samples must form whole frames; with 2 channels, an odd count fails.
                            check(samples.size % channels == 0)
                            DecodedPcm(samples, rate, channels, info.presentationTimeUs)
                        } else null
                    } finally {
                        // Released in finally, so the codec gets the buffer back even when
                        // conversion throws.
                        codec.releaseOutputBuffer(index, false)
                    }
                    val data = decoded
                    // A failed send means the channel is already closed or cancelled, so the
                    // end-of-stream close is skipped.
                    if (data != null && output.trySendBlocking(data).isFailure) return@guarded
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) output.close()
                }

                @RequiresApi(35)
                override fun onOutputBuffersAvailable(
                    codec: MediaCodec,
                    index: Int,
                    infos: ArrayDeque<MediaCodec.BufferInfo>
                ) = guarded {
                    // Collapses the batch into one span, from the first non-empty frame's offset
                    // to the end of the last one. It keeps the first timestamp and ORs all flags,
                    // so end of stream on any entry survives. For example, frames (0, 4096) and
                    // (4096, 4096) give offset 0, size 8192.
                    val frames = infos.filter { it.size > 0 }
                    onOutputBufferAvailable(
                        codec,
                        index,
                        MediaCodec.BufferInfo().apply {
                            set(
                                frames.firstOrNull()?.offset ?: 0,
                                if (frames.isEmpty()) 0
                                else frames.last().offset + frames.last().size - frames.first().offset,
                                frames.firstOrNull()?.presentationTimeUs ?: 0L,
                                infos.fold(0) { flags, info -> flags or info.flags }
                            )
                        }
                    )
                }

                // Not guarded, so a codec error closes the channel even during shutdown.
                override fun onError(codec: MediaCodec, error: MediaCodec.CodecException) {
                    output.close(error)
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) = guarded {
                    // Only the first format is accepted; a second change fails the decode.
                    check(channels == 0) { "Audio format changed midstream" }
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    check(channels in 1..2) { "Unsupported channel count" }
                    // A missing encoding key means 16-bit; only 16-bit and float pass.
                    encoding = if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                        format.getInteger(MediaFormat.KEY_PCM_ENCODING)
                    } else AudioFormat.ENCODING_PCM_16BIT
                    check(
                        encoding == AudioFormat.ENCODING_PCM_16BIT ||
                            encoding == AudioFormat.ENCODING_PCM_FLOAT
                    )
                }
            }, handler)
            // The callback is set before configure, which asynchronous mode requires.
            codec.configure(format, null, null, 0)
            codec.start()

            // Counts frames (shorts divided by channels) only to reject empty output; 2048 stereo
            // shorts add 1024.
            var frames = 0L
            while (true) {
                val result = withTimeout(30_000) { output.receiveCatching() }
                val decoded = result.getOrNull()
                // A null value with no exception means a normal close at end of stream.
                if (decoded == null) {
                    result.exceptionOrNull()?.let { throw it }
                    check(frames > 0) { "Empty audio" }
                    break
                }
                write(decoded)
                frames += decoded.samples.size / decoded.channels
            }
        } finally {
            // Closing is set first so callbacks stop. The channel is then cancelled, so a
            // trySendBlocking blocked on the handler thread returns and the posted teardown can
            // run.
            closing.set(true)
            output.cancel()
            // NonCancellable lets teardown finish after caller cancellation; IO hosts the blocking
            // join.
            withContext(NonCancellable + Dispatchers.IO) {
                val stopped = CompletableDeferred<Unit>()
                handler.post {
                    // decoder is still null if createDecoderByType threw; runCatching ignores stop
                    // or release failures.
                    runCatching { decoder?.stop() }
                    runCatching { decoder?.release() }
                    thread.quitSafely()
                    stopped.complete(Unit)
                }
                stopped.await()
                // Waits at most one second for the looper thread to exit.
                thread.join(1000)
            }
        }
    }
}
