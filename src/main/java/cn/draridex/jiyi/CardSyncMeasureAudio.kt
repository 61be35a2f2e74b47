/*
 * Records where a prepared file came from, then inspects it when it is MP3.
 */
package cn.draridex.jiyi

import java.io.File
import org.json.JSONObject

// Writes a JSON sidecar describing the source, then inspects the file if it is an MP3.
internal fun CardSyncController.measureAudio(prepared: File, item: CardSyncItem) = prepared.also {
    // The sidecar takes the file path plus ".json"; a file without the mp3 extension makes the
    // result null.
    File("${it.path}.json").writeText(JSONObject().put("sourceDevice", item.device)
        .put("sourceName", item.name).put("sourceBytes", item.size).toString())
}.takeIf { it.extension == "mp3" }?.let { inspectCardMp3(it, store.raw(item).length(), item.name) }
