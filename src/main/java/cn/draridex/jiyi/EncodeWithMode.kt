/*
 * Decodes a recording into 16 kHz mono chunks and passes them to send, choosing the decoding path
 * by mode.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec

import java.io.File

// Without a noise-suppression mode the decoded samples go straight out; otherwise they pass through runWithAins.
internal suspend fun encodeWithMode(
        mode: CardAinsMode?, source: File, codec: AudioCodec,
        duration: Int, frameBytes: Int, framed: Boolean,
        send: suspend (Mp3PcmChunk) -> Unit
    ) {
        // Null mode: each decoded array is sent whole, with no copy.
        if (mode == null) {
            RecordingCardDecoder.decode(
                source, codec, duration, frameBytes, framed,
                { ss -> sendPcmChunk(ss, send) }
            )
        } else {
            // runWithAins gets a producer that decodes into an emitter, and a consumer that
            // receives an array plus a count; only that many leading samples are copied and sent.
            RecordingCardDecoder.runWithAins(
                mode,
                { emit -> decodeToEmitter(source, codec, duration, frameBytes, framed, emit) },
                { ss, count -> sendPcmChunkCopy(ss, count, send) }
            )
        }
    }
