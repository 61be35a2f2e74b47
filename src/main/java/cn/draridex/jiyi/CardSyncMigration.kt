/*
 * For one device, reads JSON pointers next to raw archives and matches each to an unsaved sync
 * item by name and size. A match completes only when the raw file is fully received. If a sibling
 * audio file is known to history or pending records, it is copied and set as playable. Each
 * pointer's failures are swallowed.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.json.JSONObject

// Matches archived raw card downloads to unsaved sync items, completes them and copies a known audio file as playable.
internal fun adoptCardArchives(context: Context, store: CardSyncStore, device: String) {
    // The directory is scoped per account session.
    val root = File(context.filesDir, "recording-cards/" + AccountSession.scopedName(context, "recording-cards"))
    val rawJsons = root.listFiles().orEmpty().filter { it.name.endsWith(".raw.json") }
    if (rawJsons.isEmpty()) return
    val pending = PendingRecordStore(context)
        .load(true)
        .map { it.path }
        .toSet()
    // Audio paths from history and pending records decide which sibling audio files may be
    // adopted.
    val history = HistoryRepository(context).records.value
        .map { it.audioPath }
        .toSet() + pending
    rawJsons.forEach { pointer ->
        runCatching {
            val json = JSONObject(pointer.readText())
            // Pointers from other devices are skipped.
            if (json.optString("sourceDevice") != device) return@forEach
            val name = json.getString("sourceName")
            val size = json.getLong("sourceBytes")
            val item = store.list(device).firstOrNull { entry ->
                entry.name == name && entry.size == size && entry.status != CardSyncStatus.SAVED
            } ?: return@forEach
            val raw = File(pointer.path.removeSuffix(".json"))
            // The file length and the recorded received count must both equal the expected size.
            if (!raw.isFile || raw.length() != size || json.optLong("received") != size) return@forEach
            // The source codec wins unless it is blank or UNKNOWN.
            val codec = json.optString("sourceCodec").takeUnless { it.isBlank() || it == "UNKNOWN" }
                ?: json.optString("codec", "UNKNOWN")
            val saved = store.complete(item.copy(codec = codec), raw, size)
            val audio = listOf("wav", "mp3")
                .map { File(raw.path.removeSuffix(".raw") + ".$it") }
                .firstOrNull { it.isFile && it.path in history } ?: return@forEach
            val copy = File(store.root, "${item.id}.${audio.extension}")
            FileInputStream(audio).use { input ->
                FileOutputStream(copy).use { output ->
                    input.copyTo(output)
                    // Syncing before updating the item means the playable name refers to bytes
                    // already on disk.
                    output.fd.sync()
                }
            }
            store.update(saved.copy(playable = copy.name))
        }
    }
}
