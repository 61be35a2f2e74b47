/*
 * Decodes a source file and relays every decoded sample array, unchanged, through relayShorts2 to
 * emit.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec

import java.io.File

/**
 * Returns the result of RecordingCardDecoder.decode and behaves the same as decodeToEmitter.
 */
internal suspend fun decodeToEmitter2(
                source: File, codec: AudioCodec,
                duration: Int, frameBytes: Int, framed: Boolean,
                emit: suspend (ShortArray) -> Unit
            ) = RecordingCardDecoder.decode(
                source, codec, duration, frameBytes, framed,
                { ss -> relayShorts2(ss, emit) }
            )
