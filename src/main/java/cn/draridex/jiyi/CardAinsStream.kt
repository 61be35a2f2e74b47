/*
 * Runs 16-bit PCM audio through the AINS backend in fixed frames of JIYI_AINS_FRAME_SAMPLES
 * samples. Input of any length accumulates in frameIn. Each time frameIn fills, one backend call
 * writes frameOut, which is handed to the caller. Leftover samples wait for the next call, so
 * output lags input by up to one frame. The constructor creates the handle, ensureMode can switch
 * modes, and close releases the handle once.
 */
package cn.draridex.jiyi

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

internal class CardAinsStream(
    initialMode: CardAinsMode,
    private val backend: CardAinsBackend = NativeCardAinsBackend,
) : AutoCloseable {
    private val frameIn = ShortArray(JIYI_AINS_FRAME_SAMPLES)
    private val frameOut = ShortArray(JIYI_AINS_FRAME_SAMPLES)
    private var handle: Long
    /**
     * Counts samples waiting in frameIn. Between calls it stays from 0 up to one less than a full
     * frame.
     */
    private var filled = 0
    private var closed = false
    var mode: CardAinsMode = initialMode
        private set
    var emittedSamples: Long = 0L
        private set

    init {
        val createdHandle = backend.create(initialMode)
        if (createdHandle == 0L) {
            throw IllegalStateException("Card AINS initialization failed")
        }
        handle = createdHandle
    }

    fun ensureMode(nextMode: CardAinsMode) {
        check(!closed) { "Card AINS stream is closed" }
        if (nextMode == mode) return
        check(backend.reset(handle, nextMode)) { "Card AINS mode switch failed" }
        mode = nextMode
        // Switching resets the backend and discards any partly filled frame, so those buffered
        // samples are never emitted.
        filled = 0
    }

    fun processSamples(input: ShortArray, length: Int = input.size, emit: (ShortArray, Int) -> Unit) {
        require(length in 0..input.size)
        var offset = 0
        while (offset < length) {
            // Example: with filled at 200 and 100 new samples, count is 56, which completes a
            // frame. The other 44 samples start the next frame.
            val count = min(length - offset, JIYI_AINS_FRAME_SAMPLES - filled)
            input.copyInto(frameIn, filled, offset, offset + count)
            filled += count
            offset += count
            if (filled == JIYI_AINS_FRAME_SAMPLES) {
                filled = 0
                val modelSamples = processSingleFrame()
                // A backend result of 0 emits nothing for that frame. emit receives the shared
                // frameOut array, which is overwritten by the next frame.
                if (modelSamples > 0) {
                    emittedSamples += modelSamples.toLong()
                    emit(frameOut, modelSamples)
                }
            }
        }
    }

    /** Buffers input into frames and returns the samples of every frame it completes, in order. */
    fun process(input: ShortArray): ShortArray {
        var output = ShortArray(0)
        processSamples(input) { frame, count -> output += frame.copyOf(count) }
        return output
    }

    /** Buffers PCM16LE input into frames and returns the samples produced by each completed frame. */
    fun processPcm16Le(pcm: ByteArray): ByteArray {
        check(!closed) { "Card AINS stream is closed" }
        require(pcm.size % 2 == 0) { "Odd PCM16 byte length: ${pcm.size}" }
        if (pcm.isEmpty()) return ByteArray(0)
        val input = ShortArray(pcm.size / 2)
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(input)
        // This exact number of frames completes during this call, so the output can be sized up
        // front. For example, filled 200 plus 600 samples gives 3 frames, or 1536 bytes.
        val frames = (filled + input.size) / JIYI_AINS_FRAME_SAMPLES
        if (frames == 0) {
            // There are too few samples to finish a frame, so they are only buffered.
            processSamples(input) { _, _ -> }
            return ByteArray(0)
        }
        var output = ByteArray(frames * JIYI_AINS_FRAME_SAMPLES * 2)
        var writeOffset = 0
        val wrapped = ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN)
        processSamples(input) { frame, count ->
            for (index in 0 until count) wrapped.putShort(frame[index])
            writeOffset += count * 2
        }
        // Frames that returned 0 samples leave the buffer short, so it is trimmed to the bytes
        // actually written.
        if (writeOffset != output.size) output = output.copyOf(writeOffset)
        return output
    }

    private fun processSingleFrame(): Int {
        check(!closed) { "Card AINS stream is closed" }
        val samples = backend.processFrame(handle, frameIn, 0, frameOut, 0)
        // Only 0 or a full frame count is accepted. Any other value, including a negative, throws.
        if (samples != 0 && samples != JIYI_AINS_FRAME_SAMPLES) {
            throw IllegalStateException("Card AINS processFrame failed: $samples")
        }
        return samples
    }

    override fun close() {
        if (closed) return
        // The handle is zeroed before destroy, so a second close does nothing.
        closed = true
        val current = handle
        handle = 0L
        if (current != 0L) backend.destroy(current)
    }
}
