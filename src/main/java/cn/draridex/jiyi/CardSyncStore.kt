/*
 * Keeps a durable queue of recordings copied from a card, stored as a JSON journal in root next to
 * each item's .part, .raw and playable files. Items are keyed by a hash of device, file name and
 * size. discover and removeMissing reconcile the queue with a card listing. checkpoint and
 * complete carry a download from a partial file to a hashed .raw, and update records other
 * changes. Every change goes through persist, which keeps the previous journal as a backup; if
 * neither copy loads at startup, the store is marked damaged and the mutating methods refuse to
 * run.
 */
package cn.draridex.jiyi

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class CardSyncStore(val root: File) {
    private val journal = File(root, "queue.json")
    /**
     * The journal as it was before the latest persist; init falls back to it when queue.json is
     * missing or fails to parse.
     */
    private val backup = File(root, "queue.previous.json")
    /**
     * Replaced as a whole, never mutated in place; its order is the order persist writes.
     */
    private var items = emptyList<CardSyncItem>()
    /**
     * Ids whose .raw hashed to the stored sha256; held only in memory, so after a restart each
     * saved item is hashed again once.
     */
    private val verified = mutableSetOf<String>()
    /**
     * Set only in init; nothing in this class clears it, so discover, removeMissing and update
     * keep failing for this instance.
     */
    var damaged = false
        private set

    companion object {
        // Stable id derived from the device, file name and size.
        fun identity(device: String, file: CardFile): String {
            // Throws IllegalArgumentException for a bad name or an empty file. The NUL separators
            // keep the fields apart, and take(32) keeps the first 128 bits of the hex digest.
            require(validCardName(file.name) && file.bytes > 0)
            return MessageDigest.getInstance("SHA-256")
                .digest("$device\u0000${file.name}\u0000${file.bytes}".toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(32)
        }

        fun digest(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use {
                val data = ByteArray(65536)
                while (true) {
                    val read = it.read(data)
                    if (read < 0) break
                    digest.update(data, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private fun move(source: File, target: File) {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    init {
        root.mkdirs()
        // With no journal at all the store starts empty and undamaged; only an existing but
        // unreadable pair counts as damage.
        if (journal.exists() || backup.exists()) {
            // Tries queue.json first, then the backup; any exception from parsing, including a
            // failed check or require, skips that file.
            items = listOf(journal, backup).firstNotNullOfOrNull { file ->
                runCatching { parseQueue(file) }.getOrNull()
            } ?: run {
                damaged = true
                emptyList()
            }
        }
    }

    private fun parseQueue(file: File): List<CardSyncItem> {
        val saved = JSONObject(file.readText())
        check(saved.getInt("version") == 1)
        val array = saved.getJSONArray("items")
        // One bad entry or a duplicate id rejects the whole file rather than being dropped.
        return (0 until array.length()).map { index ->
            val value = array.getJSONObject(index)
            val id = value.getString("id")
            val device = value.getString("device")
            val name = value.getString("name")
            val bytes = value.getLong("size")
            val type = value.getInt("type")
            val status = CardSyncStatus.valueOf(value.getString("status"))
            // optLong and optString give 0 and "" for missing keys, so only the fields from id to
            // status are required.
            val received = value.optLong("received")
            val sha = value.optString("sha256")
            val modified = value.optLong("modified")
            val playable = value.optString("playable")
            val error = value.optString("error")
            val codec = value.optString("codec", "UNKNOWN")
            val alias = value.optString("deviceName", "")
            val brand = value.optInt("algorithmLib", -1)
            val item = CardSyncItem(
                id, device, name, bytes, type, status, received,
                sha, modified, playable, error, codec, alias, brand,
            )
            // A record whose device, name or size was changed no longer matches its stored id and
            // is rejected.
            check(id == identity(device, item.entry()) && bytes > 0)
            if (playable.isNotEmpty()) {
                // Limits playable to a bare name built from the id, so it cannot point outside
                // root or at another item's file.
                check(playable in listOf("$id.mp3", "$id.wav", "$id.opus", "$id.lc3"))
            }
            item
        }.also { parsed ->
            check(parsed.map { it.id }.distinct().size == parsed.size)
        }
    }

    @Synchronized
    fun list(device: String) = items.filter { it.device == device }

    @Synchronized
    fun find(id: String) = items.firstOrNull { it.id == id }

    // Finds the queue item whose raw or playable file has the given path; a foreign path yields nothing.
    @Synchronized
    fun source(path: String) = items.firstOrNull { item ->
        raw(item).absolutePath == path ||
            (item.playable.isNotBlank() && File(root, item.playable).absolutePath == path)
    }

    fun raw(item: CardSyncItem) = File(root, "${item.id}.raw")
    fun part(item: CardSyncItem) = File(root, "${item.id}.part")
    /**
     * Null when no playable name is recorded or the named path is not a regular file.
     */
    fun playable(item: CardSyncItem) =
        item.playable.takeIf(String::isNotBlank)
            ?.let { File(root, it) }
            ?.takeIf(File::isFile)

    @Synchronized
    fun removeMissing(device: String, files: List<CardFile>) {
        check(!damaged) { "Check failed." }
        // This list is filtered as in discover, so a listed file with an invalid name or zero
        // size is skipped rather than passed to identity.
        val present = files.filter { it.bytes > 0 && validCardName(it.name) }
            .mapTo(mutableSetOf()) { identity(device, it) }
        // An unsaved item that has left the card is kept as SAVED if its .raw is complete;
        // otherwise it is dropped.
        val updated = items.mapNotNull { item ->
            if (item.device != device || item.id in present ||
                item.status == CardSyncStatus.SAVED
            ) {
                item
            } else {
                recoverOriginal(item)
            }
        }
        if (updated != items) {
            val previous = items
            items = updated
            try {
                persist()
            } catch (error: Exception) {
                // Restores the in-memory queue so it still matches the journal on disk before the
                // error propagates.
                items = previous
                throw error
            }
        }
    }

    private fun recoverOriginal(item: CardSyncItem): CardSyncItem? {
        val raw = raw(item)
        // A .raw of exactly the listed size counts as a finished copy; its hash and timestamp are
        // taken now.
        return if (raw.isFile && raw.length() == item.size) {
            item.copy(
                status = CardSyncStatus.SAVED,
                received = item.size,
                sha256 = digest(raw),
                modified = raw.lastModified(),
                error = "",
            )
        } else {
            null
        }
    }

    @Synchronized
    fun discover(
        device: String,
        files: List<CardFile>,
        enqueue: Boolean,
    ): List<CardSyncItem> {
        // With a damaged journal the saved state is unknown, so nothing is changed.
        check(!damaged) {
            "Sync journal is damaged; originals were not changed"
        }
        // The journal is rewritten only when the queue actually changes.
        val map = items.associateBy { it.id }.toMutableMap()
        files.filter { it.bytes > 0 && validCardName(it.name) }.forEach { file ->
            val id = identity(device, file)
            val existing = map[id]
            // Without enqueue, discover only repairs and recovers items it already knows.
            if (existing == null && enqueue) {
                map[id] = CardSyncItem(
                    id,
                    device,
                    file.name,
                    file.bytes,
                    file.type,
                )
            } else if (
                existing?.status == CardSyncStatus.SAVED &&
                !isSaved(existing)
            ) {
                // A saved item whose .raw fails isSaved is requeued. The bad file is renamed with
                // a millisecond timestamp rather than deleted, which frees the .raw name.
                val raw = raw(existing)
                if (raw.exists()) {
                    move(
                        raw,
                        File(
                            root,
                            "${existing.id}.corrupt-${System.currentTimeMillis()}.raw",
                        ),
                    )
                }
                map[id] = existing.copy(
                    status = CardSyncStatus.QUEUED,
                    received = 0,
                    sha256 = "",
                    playable = "",
                    error = "",
                )
            }
            // A requeued item cannot be promoted here, because its .raw was just moved away.
            map[id]?.let { item ->
                if (item.status != CardSyncStatus.SAVED) {
                    recoverOriginal(item)?.let {
                        map[id] = it
                    }
                }
            }
        }
        // A LinkedHashMap keeps a replaced key in place and appends new ids, so this differs from
        // items only on a real change.
        if (map.values.toList() != items) {
            items = map.values.toList()
            persist()
        }
        return list(device)
    }

    @Synchronized
    fun update(item: CardSyncItem) {
        check(!damaged) { "Check failed." }
        check(item.id == identity(item.device, item.entry()))
        // Replaces by id and moves the item to the end; an unknown id is simply appended.
        items = items.filterNot { it.id == item.id } + item
        persist()
    }

    fun isSaved(item: CardSyncItem): Boolean {
        synchronized(this) {
            val raw = raw(item)
            // Status, size and hash presence are checked first, so a missing, short or unsaved
            // file fails without being read.
            if (item.status != CardSyncStatus.SAVED ||
                !raw.isFile ||
                raw.length() != item.size ||
                item.sha256.isBlank()
            ) {
                return false
            }
            // The hash is rechecked unless this file was already verified with the same timestamp.
            if (item.id in verified && raw.lastModified() == item.modified) return true
            val valid = digest(raw) == item.sha256
            // A mismatch removes the id, so later calls hash again instead of trusting the cache.
            if (valid) verified += item.id else verified -= item.id
            return valid
        }
    }

    @Synchronized
    fun checkpoint(item: CardSyncItem, source: File?): Long {
        val part = part(item)
        // Copy the usable prefix of a source that is at least as long as the part file into it.
        if (
            source?.isFile == true &&
            source.canonicalFile != part.canonicalFile
        ) {
            val sourceBytes = cardCheckpointLength(source, item.size)
            // If the source reports fewer usable bytes than the part already holds, nothing is
            // copied.
            if (sourceBytes >= part.length()) {
                // Only the tail is copied, and the bytes already in the part are taken to match
                // the source. For example, a 1,000-byte part with sourceBytes 5,000 gets bytes
                // 1,000 to 4,999 appended.
                RandomAccessFile(source, "r").use { reader ->
                    RandomAccessFile(part, "rw").use { writer ->
                        val offset = minOf(writer.length(), sourceBytes)
                        reader.seek(offset)
                        writer.seek(offset)
                        val data = ByteArray(65536)
                        var remaining = sourceBytes - offset
                        while (remaining > 0) {
                            val size = minOf(
                                data.size.toLong(),
                                remaining,
                            ).toInt()
                            val read = reader.read(data, 0, size)
                            // If the source ends early, the part keeps what was written so far and
                            // the error propagates.
                            if (read <= 0) {
                                error("Incomplete sync checkpoint")
                            }
                            writer.write(data, 0, read)
                            remaining -= read
                        }
                        // Drop any bytes beyond the checkpoint.
                        writer.setLength(sourceBytes)
                        writer.fd.sync()
                    }
                }
            }
        }

        // Trim the part file to its checkpoint length.
        val length = if (part.isFile) cardCheckpointLength(part, item.size) else 0L
        // The returned length is the resume offset, or 0 with no part file; the file is only
        // truncated and synced when its length differs.
        if (part.isFile && part.length() != length) {
            RandomAccessFile(part, "rw").use { file ->
                file.setLength(length)
                file.fd.sync()
            }
        }
        return length
    }

    // Records current in the journal and returns the resume offset held in item's part file.
    @Synchronized
    fun checkpoint(item: CardSyncItem, current: CardSyncItem): Long {
        update(current)
        return checkpoint(item, null)
    }

    @Synchronized
    fun complete(item: CardSyncItem, source: File, received: Long): CardSyncItem {
        // Both the reported count and the file length must equal the listed size, so a short or
        // long download is never marked saved.
        check(received == item.size && source.length() == item.size) { "Recording size does not match the card file list" }
        val part = part(item)
        // Data received elsewhere overwrites the part from the start, replacing anything
        // checkpointed there.
        if (source.canonicalFile != part.canonicalFile) {
            source.inputStream().use { input ->
                part.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
        }
        check(part.length() == item.size)
        val sha = digest(part)
        // Because the move is atomic, a .raw appears only when complete, and it is hashed from the
        // part first.
        move(part, raw(item))
        // The timestamp is read after the move because isSaved compares it with the .raw file's
        // current timestamp.
        val saved = item.copy(
            status = CardSyncStatus.SAVED,
            received = item.size,
            sha256 = sha,
            modified = raw(item).lastModified(),
            error = "",
        )
        verified += saved.id
        // If update throws, the .raw is already in place, and a later discover promotes the item
        // from it.
        update(saved)
        return saved
    }

    private fun persist() {
        val array = JSONArray()
        // These keys must match what parseQueue reads, including size for the byte count.
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("id", item.id)
                    .put("device", item.device)
                    .put("name", item.name)
                    .put("size", item.size)
                    .put("type", item.type)
                    .put("status", item.status.name)
                    .put("received", item.received)
                    .put("sha256", item.sha256)
                    .put("modified", item.modified)
                    .put("playable", item.playable)
                    .put("error", item.error)
                    .put("codec", item.codec)
                    .put("deviceName", item.deviceName)
                    .put("algorithmLib", item.algorithmLib),
            )
        }
        // The new journal is written and synced to a temporary file first, so a crash mid-write
        // leaves queue.json untouched.
        val temporary = File(root, "queue.json.tmp")
        temporary.outputStream().use { output ->
            output.write(
                JSONObject()
                    .put("version", 1)
                    .put("items", array)
                    .toString()
                    .toByteArray(),
            )
            output.fd.sync()
        }
        // Keep the previous journal as a backup; startup falls back to it.
        if (journal.isFile) {
            val rotated = File(root, "queue.previous.tmp")
            journal.inputStream().use { input ->
                rotated.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            // The backup is replaced before the journal, so a crash between the two moves leaves
            // both holding the old journal, each loadable by init.
            move(rotated, backup)
            move(temporary, journal)
        } else {
            move(temporary, journal)
        }
    }
}
