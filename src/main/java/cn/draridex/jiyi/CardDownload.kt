/*
 * Describes one card file download: its entry, channel, audio format and codec, starting offset,
 * freshness flag and frame settings.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat

data class CardDownload(
    val entry: CardFile,
    val channel: CardChannel,
    val format: AudioFormat,
    val codec: AudioCodec,
    val offset: Long = 0L,
    val fresh: Boolean = false,
    val sampleRate: Int = 16_000,
    val frameUs: Int = 10_000,
    val frameBytes: Int = 0,
)
