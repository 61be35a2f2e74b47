/*
 * Decodes a live MP3 byte stream into 16 kHz mono 16-bit PCM, with optional denoising, on one IO
 * coroutine. offer copies each chunk into a bounded channel. The worker splits chunks into frames
 * with CardMp3Frames and feeds them to a MediaCodec created from the first frame. pump drains the
 * decoded output through emit, which either applies the ains stream or passes the PCM straight to
 * onPcm. The codec, denoise stream and timestamps are local to the worker, so only it touches
 * them.
 */
package cn.draridex.jiyi

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteOrder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Serializes decode and denoise on one worker; callers only enqueue bytes. */
internal class CardRealtimeAudioDecoder(
    scope: CoroutineScope,
    private val ainsModeProvider: () -> CardAinsMode? = { null },
    private val onPcm: (ByteArray) -> Unit
) {
    // Capacity 64; trySend in offer drops a chunk and returns false when the queue is full or
    // cancelled, rather than blocking.
    private val queue = Channel<ByteArray>(64)

    private val worker: Job = scope.launch(Dispatchers.IO) {
        val frames = CardMp3Frames()
        var codec: MediaCodec? = null
        var ains: CardAinsStream? = null
        // Once set, this stays true for the worker's lifetime, so denoising is never retried after
        // a failure.
        var ainsFailed = false
        var sampleRate = 0
        var channelCount = 0
        var ptsUs = 0L
        val bufferInfo = MediaCodec.BufferInfo()

        fun emit(pcm: ByteArray) {
            // The mode is read for each output buffer, so a change takes effect on the next
            // buffer; a null mode closes any stream and passes raw PCM.
            val mode = if (ainsFailed) null else ainsModeProvider()
            if (mode == null || !CardAinsNative.available()) {
                ains?.close(); ains = null; onPcm(pcm); return
            }
            try {
                val stream = ains?.apply { ensureMode(mode) } ?: CardAinsStream(mode).also { ains = it }
                // The stream may return nothing for a buffer; empty results are not forwarded.
                stream.processPcm16Le(pcm).takeIf { it.isNotEmpty() }?.let(onPcm)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // The unprocessed buffer is still delivered, so audio keeps flowing after a
                // denoise failure.
                ainsFailed = true; ains?.close(); ains = null
                Diagnostics.event("card.ains.preview_failed", e.javaClass.simpleName, true)
                onPcm(pcm)
            }
        }

        // Waits up to timeoutUs for the first output, then drains with a zero timeout until no
        // buffer is ready; any other negative status ends the loop.
        fun pump(activeCodec: MediaCodec, timeoutUs: Long) {
            var outputIndex = activeCodec.dequeueOutputBuffer(bufferInfo, timeoutUs)
            while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val format = activeCodec.outputFormat
                    // Output must be 16 kHz mono 16-bit PCM; any other format throws, and the
                    // outer catch ends the worker.
                    check(
                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE) == 16_000 &&
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1 &&
                            (!format.containsKey(MediaFormat.KEY_PCM_ENCODING) ||
                                format.getInteger(MediaFormat.KEY_PCM_ENCODING) ==
                                AudioFormat.ENCODING_PCM_16BIT)
                    )
                } else try {
                    if (bufferInfo.size > 0 && bufferInfo.flags and
                        MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0
                    ) {
                        val buffer = requireNotNull(activeCodec.getOutputBuffer(outputIndex)).order(ByteOrder.LITTLE_ENDIAN)
                        buffer.position(bufferInfo.offset)
                        buffer.limit(bufferInfo.offset + bufferInfo.size)
                        // The bytes are copied because the buffer returns to the codec in the
                        // finally block.
                        emit(ByteArray(bufferInfo.size).also(buffer::get))
                    }
                } finally { activeCodec.releaseOutputBuffer(outputIndex, false) }
                outputIndex = activeCodec.dequeueOutputBuffer(bufferInfo, 0)
            }
        }

        try {
            for (bytes in queue) for (frame in frames.offer(bytes)) {
                // The codec is configured lazily from the first frame's sample rate and channel
                // count.
                if (codec == null) {
                    sampleRate = frame.sampleRate
                    channelCount = frame.channels
                    codec = MediaCodec.createDecoderByType("audio/mpeg").apply {
                        configure(
                            MediaFormat.createAudioFormat("audio/mpeg", frame.sampleRate, frame.channels).apply {
                                setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                            },
                            null, null, 0
                        ); start()
                    }
                }
                // A later frame with a different sample rate or channel count throws and stops
                // decoding.
                check(sampleRate == frame.sampleRate && channelCount == frame.channels)
                val activeCodec = requireNotNull(codec)
                var inputIndex = activeCodec.dequeueInputBuffer(10_000)
                // Draining output once can free an input slot; a second miss fails the next check.
                if (inputIndex < 0) { pump(activeCodec, 10_000); inputIndex = activeCodec.dequeueInputBuffer(10_000) }
                check(inputIndex >= 0) { "Card decoder input stalled" }
                requireNotNull(activeCodec.getInputBuffer(inputIndex)).apply {
                    clear(); put(frame.bytes)
                }
                activeCodec.queueInputBuffer(inputIndex, 0, frame.bytes.size, ptsUs, 0)
                // Timestamps advance by a fixed step per frame, whatever the frame's own sample
                // rate.
                ptsUs += 36_000L
                pump(activeCodec, 10_000)
            }
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) {
            // A decode failure ends the worker and is recorded as a diagnostics event.
            Diagnostics.event("card.decoder.preview_failed", e.javaClass.simpleName, true)
        } finally {
            // Stop and release are wrapped separately so that a failure in one doesn't skip the
            // other.
            queue.cancel(); ains?.close(); runCatching { codec?.stop() }; runCatching { codec?.release() }
        }
    }

    // Copied so the caller can reuse its array.
    fun offer(bytes: ByteArray): Boolean = queue.trySend(bytes.copyOf()).isSuccess

    // Cancelling the worker runs its finally block, which releases the codec.
    fun close() { queue.cancel(); worker.cancel() }
}
