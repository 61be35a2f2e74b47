/*
 * Converts an item's stored raw recording into a prepared audio file.
 */
package cn.draridex.jiyi

import com.evmevel.sdk.AudioCodec
import com.evmevel.sdk.AudioFormat
import java.io.File

internal suspend fun CardSyncController.prepareFile(item: CardSyncItem, ainsMode: CardAinsMode?): File {
    checkOwner()
    // valueOf throws IllegalArgumentException if the stored codec name matches no AudioCodec
    // entry, so nothing is decoded.
    val codec = AudioCodec.valueOf(item.codec)
    // MP3 without noise suppression is passed through as-is; everything else is decoded to PCM.
    return RecordingCardDecoder.prepare(app, store.raw(item), CardDownload(item.entry(),
        CardChannel.BLE, if (codec == AudioCodec.MP3 && ainsMode == null)
            AudioFormat.PASSTHROUGH else AudioFormat.PCM, codec), codec, true,
        ainsMode)
}
