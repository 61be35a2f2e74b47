/*
 * Turns decoded audio into 16-bit sample arrays and passes them on through callable classes.
 * EncodedSource and PrepareSession both convert each PCM byte block from AudioBatchMerger.decode
 * into shorts before emitting it. PrepareSession hands that decoding to runWithAins and wraps each
 * sink result as a chunk, while SoftwareSampleWriter writes samples to a stream.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Card decode and audio preparation.
 */
internal object RecordingCardDecoder {

    internal class SoftwareSampleWriter(private val out: BufferedOutputStream) {
        suspend operator fun invoke(ss: ShortArray, read: Int) {
            writeShortSamples(out, ss, read)
        }
    }

    internal class EncodedSource(
        private val context: Context,
        private val encoded: File
    ) {
        suspend operator fun invoke(emit: suspend (ShortArray) -> Unit) {
            AudioBatchMerger.decode(context, encoded) { pcm16 ->
                // Little-endian 16-bit PCM bytes to samples
                val ss = ShortArray(pcm16.size / 2)
                // An odd trailing byte is dropped, so 5 bytes yield 2 samples, and get fills
                // exactly ss.size shorts.
                ByteBuffer.wrap(pcm16).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
                emit(ss)
            }
        }
    }

    internal class PrepareSession(
        private val mode: CardAinsMode,
        private val context: Context,
        private val stripped: File
    ) {
        suspend operator fun invoke(send: suspend (Mp3PcmChunk) -> Unit) {
            // copyOf(read) gives each chunk its own array of exactly read samples, so a 1024-slot
            // buffer with read 300 sends 300.
            runWithAins(
                mode = mode,
                decodeStripped = { emit ->
                    AudioBatchMerger.decode(context, stripped) { pcm16 ->
                        val ss = ShortArray(pcm16.size / 2)
                        ByteBuffer.wrap(pcm16).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(ss)
                        emit(ss)
                    }
                },
                // 16 kHz mono chunks
                sink = { ss, read -> send(Mp3PcmChunk(ss.copyOf(read), 16_000, 1)) }
            )
        }
    }
}
