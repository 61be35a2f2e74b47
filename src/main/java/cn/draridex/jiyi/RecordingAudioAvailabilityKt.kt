/*
 * Works out where a recording's audio can be found and matches recordings to files on a connected
 * card. A source is a card-sync key plus a SHA-256 hex hash of the device address.
 * recordingCardSource builds that pair, and cardRecordingPresent checks it against the loaded card
 * listing. recordingAudioAvailability then folds the local and card answers into the enum.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Local presence wins; a null card flag means unknown, so local=false with card=null gives
 * CARD_UNKNOWN, while card=false gives MISSING.
 */
fun recordingAudioAvailability(local: Boolean, card: Boolean?): RecordingAudioAvailability = when {
    local && card == true -> RecordingAudioAvailability.BOTH
    local -> RecordingAudioAvailability.LOCAL_ONLY
    card == true -> RecordingAudioAvailability.CARD_ONLY
    card == false -> RecordingAudioAvailability.MISSING
    else -> RecordingAudioAvailability.CARD_UNKNOWN
}

/**
 * Lowercase hex with two digits per byte, so the result is always 64 characters.
 */
fun cardDeviceKey(address: String): String = MessageDigest.getInstance("SHA-256")
    .digest(address.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

fun recordingCardSource(context: Context, path: String): RecordingCardSource? {
    if (path.isBlank()) return null
    // 先查卡同步记录，找不到再回退到录音旁的 JSON 元数据。
    CardSyncStore(File(context.filesDir, "card-sync/" + AccountSession.scopedName(context, "card-sync"))).source(path)?.let {
        return RecordingCardSource(it.id, cardDeviceKey(it.device))
    }
    val file = File(path)
    // Tries "<path>.json" first, then "<name>.raw.json" in the same folder; any read or parse
    // failure moves on to the next candidate.
    for (meta in listOf(File("$path.json"), File(file.parentFile, file.nameWithoutExtension + ".raw.json"))) {
        runCatching {
            val json = JSONObject(meta.readText())
            // A blank device skips this file, and a missing key throws, which runCatching also
            // turns into a skip.
            val device = json.getString("sourceDevice").takeIf { it.isNotBlank() } ?: return@runCatching null
            val identity = CardSyncStore.identity(
                device,
                CardFile(json.getString("sourceName"), json.getLong("sourceBytes"), 0)
            )
            RecordingCardSource(identity, cardDeviceKey(device))
        }.getOrNull()?.let { return it }
    }
    return null
}

// 卡空间只能认当前连接的同一设备；断开、换设备或文件列表未加载都返回未知。
fun cardRecordingPresent(source: RecordingCardSource?, state: CardUiState): Boolean? {
    if (source == null || !state.connected || !state.filesLoaded) return null
    val address = state.device?.address ?: return null
    // Compared by hash because the source holds only the hashed device key.
    if (cardDeviceKey(address) != source.deviceKey) return null
    // Card entries of zero bytes never count as present.
    return state.files.any { file ->
        file.bytes > 0 && CardSyncStore.identity(address, file) == source.key
    }
}
