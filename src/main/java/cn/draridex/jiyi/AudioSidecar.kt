/*
 * Writes a JSON file beside the prepared audio, at its path plus ".json", recording the source
 * device, file name and byte size.
 */
package cn.draridex.jiyi

import java.io.File
import org.json.JSONObject

fun writeAudioSidecar(prepared: File, item: CardSyncItem) {
    File(prepared.path + ".json").writeText(
        JSONObject()
            .put("sourceDevice", item.device)
            .put("sourceName", item.name)
            .put("sourceBytes", item.size)
            .toString()
    )
}
