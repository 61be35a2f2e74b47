/*
 * Decodes a source file with the given codec and relays every decoded sample array to emit without
 * changing it.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec

import java.io.File

/**
 * The expression body returns whatever RecordingCardDecoder.decode returns.
 */
internal suspend fun decodeToEmitter(
        source: File,
        codec: AudioCodec,
        duration: Int,
        frameBytes: Int,
        framed: Boolean,
        emit: suspend (ShortArray) -> Unit
    ) = RecordingCardDecoder.decode(
        source, codec, duration, frameBytes, framed,
        { ss -> relayShorts(ss, emit) }
    )
