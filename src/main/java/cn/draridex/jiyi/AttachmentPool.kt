/*
 * Sets attachment limits and checks names: not blank, at most 180 characters, not "." or "..", and
 * no control characters or slashes.
 */
package cn.draridex.jiyi

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

internal const val ATTACHMENT_NAME_LIMIT = 180

fun validAttachmentName(name: String) =
    name.isNotBlank() && name.length <= ATTACHMENT_NAME_LIMIT && name != "." && name != ".." &&
        name.none { it < ' ' || it == '/' || it == '\\' }

internal const val ATTACHMENT_SYNC_LIMIT = 10_000_000L

/*
 * Keeps a per-account index of chat attachment files in a SQLite table, with a content hash,
 * creation time, soft-delete timestamp, sync flag and description for each file, and picks which
 * files to send along with a question. Construction builds the index once from saved sessions,
 * drafts and stray files in the storage directory. Every public operation first checks that the
 * signed-in account still matches the one captured at construction. Writes that must not
 * interleave take the shared `lock`, and every change bumps the shared `changes` counter so
 * observers can reload.
 */
internal class AttachmentPool(private val context: Context) : Closeable {
    /**
     * Empty when no session or user id is stored. `scopedName` then falls back to the unscoped
     * name, and the database name is derived from the digest of the empty string.
     */
    val owner: String = AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()
    val directory = File(context.filesDir, scopedName("chat-attachments")).also { it.mkdirs() }
    private val db = context.openOrCreateDatabase(
        "attachment-pool-${noteDigest(owner).take(24)}.sqlite",
        0,
        null
    ).also {
        it.enableWriteAheadLogging()
        // `deleted` holds 0 for live rows or the removal time in milliseconds. `synced` is 0 or 1.
        it.execSQL("CREATE TABLE IF NOT EXISTS files(id TEXT PRIMARY KEY,attachment TEXT NOT NULL,hash TEXT NOT NULL,created INTEGER NOT NULL,deleted INTEGER NOT NULL DEFAULT 0,synced INTEGER NOT NULL DEFAULT 0,description TEXT NOT NULL DEFAULT '')")
    }

    init {
        try {
            // If migration throws, the database handle is closed before rethrowing so a failed
            // constructor does not leak it.
            synchronized(lock) { migrateLegacyFiles() }
        } catch (error: Exception) {
            db.close()
            throw error
        }
    }

    private fun scopedName(base: String): String = if (owner.isNotBlank()) "$base-$owner" else base

    /**
     * Sources are read in order: chat sessions, then drafts, then files on disk. `indexed` stops
     * an id from being registered twice and skips attachments whose file is gone. Parse failures
     * in either preference store are swallowed by `runCatching`.
     */
    private fun migrateLegacyFiles() {
        ensureOwner()
        val indexed = HashSet<String>()
        db.rawQuery("SELECT id FROM files", null).use { cursor -> while (cursor.moveToNext()) indexed.add(cursor.getString(0)) }
        fun add(attachment: ChatAttachment) {
            if (attachment.id in indexed || !File(attachment.path).isFile) return
            register(attachment)
            indexed += attachment.id
        }
        context.getSharedPreferences(scopedName("recorder-chat"), Context.MODE_PRIVATE).run {
            runCatching { JSONArray(getString("sessions", "[]")).toObjectList(ChatSession.Companion::fromJson).flatMap { it.messages }.flatMap { it.attachments }.forEach(::add) }
        }
        context.getSharedPreferences(scopedName("chat-drafts"), Context.MODE_PRIVATE).run {
            runCatching { val drafts = JSONObject(getString("drafts", "{}")!!); drafts.keys().forEach { key -> drafts.optJSONArray(key).toObjectList(ChatAttachment.Companion::fromJson).forEach(::add) } }
        }
        // Files left in the directory without a row are registered from their names.
        directory.listFiles()?.forEach { file ->
            val id = file.name.substringBefore('.')
            // Parsed-text sidecars and temporary `.part` files are not attachments. The id is the
            // name up to the first dot, so "abc.tar.gz" gives "abc".
            if (id in indexed || !file.isFile || file.name.endsWith(".txt.json") || file.name.endsWith(".part")) return@forEach
            val type = if (file.extension in listOf("jpg", "jpeg", "png", "webp")) "image" else "file"
            register(ChatAttachment(id, file.name, type, file.absolutePath, File(directory, "$id.txt.json").absolutePath, file.length()))
            indexed += id
        }
    }

    fun ensureOwner() {
        if (AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty() != owner) {
            throw AccountException("SESSION_EXPIRED")
        }
    }

    fun all(includeDeleted: Boolean = false): List<PoolFile> {
        ensureOwner()
        // Newest first; rows with the same `created` are ordered by id so the order is stable.
        db.rawQuery("SELECT attachment,hash,created,deleted,synced,description FROM files${if (includeDeleted) "" else " WHERE deleted=0"} ORDER BY created DESC,id", null).use { cursor ->
            return buildList {
                while (cursor.moveToNext()) add(
                    PoolFile(
                        ChatAttachment.fromJson(JSONObject(cursor.getString(0))),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getLong(3),
                        cursor.getInt(4) == 1,
                        cursor.getString(5)
                    )
                )
            }
        }
    }

    fun get(id: String): PoolFile? {
        ensureOwner()
        db.rawQuery("SELECT attachment,hash,created,deleted,synced,description FROM files WHERE id=?", arrayOf(id)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return PoolFile(ChatAttachment.fromJson(JSONObject(cursor.getString(0))), cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getInt(4) == 1, cursor.getString(5))
        }
    }

    /**
     * Existing ids are left untouched, so re-registering never changes hash, time or description.
     */
    fun register(file: ChatAttachment, created: Long = System.currentTimeMillis(), synced: Boolean = false, description: String = "") {
        ensureOwner()
        if (db.rawQuery("SELECT 1 FROM files WHERE id=?", arrayOf(file.id)).use { it.moveToFirst() }) return
        val values = ContentValues().apply {
            put("id", file.id)
            put("attachment", file.toJson().toString())
            // Hashing reads the whole file and throws if the path is unreadable.
            put("hash", fileHash(File(file.path)))
            put("created", created)
            put("synced", if (synced) 1 else 0)
            put("description", description)
        }
        // The account is checked again after hashing, which may take long, so a row is not written
        // for a user who signed out meanwhile.
        ensureOwner()
        if (db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1L) notifyChanged()
    }

    fun described(id: String, description: String) {
        ensureOwner()
        // Descriptions are cut to 12000 characters, and rows that are soft-deleted are not
        // changed.
        db.execSQL("UPDATE files SET description=? WHERE id=? AND deleted=0", arrayOf(description.take(12000), id))
        notifyChanged()
    }

    /**
     * Fails unless the row exists and is live. If parsed text already exists it is kept, so only
     * the first result is stored.
     */
    fun storeParsed(file: ChatAttachment, result: JSONObject) = synchronized(lock) {
        check(get(file.id)?.deleted == 0L)
        val target = File(file.textPath)
        if (!target.isFile) {
            val part = File("${file.textPath}.part")
            try {
                // Writing goes to a `.part` file and is then renamed, so `textPath` never holds
                // half-written JSON. After a successful rename the `delete` in `finally` finds
                // nothing to remove.
                part.writeText(result.toString())
                check(part.renameTo(target))
            } finally {
                part.delete()
            }
            notifyChanged()
        }
    }

    fun rename(id: String, name: String): ChatAttachment = synchronized(lock) {
        // The name must pass both the content check and `validAttachmentName` before the live row
        // is looked up. Otherwise this throws.
        SavedContentReview.require(context, name)
        require(validAttachmentName(name))
        val current = checkNotNull(get(id)?.takeIf { it.deleted == 0L })
        updateName(current, name, synced = false)
    }

    fun acceptRemoteName(id: String, name: String): ChatAttachment? = synchronized(lock) {
        // A remote name is applied only when the local row is already synced, so an unsent local
        // rename is not overwritten.
        val current = get(id)?.takeIf { it.deleted == 0L && it.synced } ?: return null
        updateName(current, name, synced = true)
    }

    private fun updateName(current: PoolFile, name: String, synced: Boolean): ChatAttachment {
        // An unchanged name writes nothing and leaves the sync flag as it was.
        if (current.attachment.name == name) return current.attachment
        val updated = current.attachment.copy(name = name)
        db.execSQL("UPDATE files SET attachment=?,synced=? WHERE id=? AND deleted=0", arrayOf(updated.toJson().toString(), if (synced) 1 else 0, updated.id))
        notifyChanged()
        return updated
    }

    fun markSynced(id: String, deleted: Boolean = false, expectedName: String? = null): Unit = synchronized(lock) {
        val current = get(id) ?: return
        // The flag is set only when the deletion state matches what was sent and, if given, the
        // name still equals `expectedName`. A rename made while an upload was in flight therefore
        // stays unsynced.
        if (!current.synced && (current.deleted > 0) == deleted && (expectedName == null || current.attachment.name == expectedName)) {
            db.execSQL("UPDATE files SET synced=1 WHERE id=?", arrayOf(id))
            notifyChanged()
        }
    }

    /**
     * Removal is soft: the row keeps its id with `deleted` set to the current time. A remote
     * removal is born synced, and a remote confirmation of an earlier local delete just marks it
     * synced.
     */
    fun remove(id: String, remote: Boolean = false): Unit = synchronized(lock) {
        val current = get(id) ?: return
        if (current.deleted > 0) {
            if (remote) markSynced(id, deleted = true)
            return
        }
        db.execSQL("UPDATE files SET deleted=?,synced=? WHERE id=?", arrayOf(System.currentTimeMillis(), if (remote) 1 else 0, id))
        current.attachment.delete()
        notifyChanged()
    }

    /**
     * Only live rows whose `ready` is true and whose file still exists can be chosen. `recent`
     * keeps the last 8 distinct preferred ids found among them.
     */
    fun select(question: String, queries: List<String>, preferred: List<ChatAttachment>, explicit: List<ChatAttachment> = emptyList()): List<ChatAttachment> {
        ensureOwner()
        val ready = all().filter { it.ready && File(it.attachment.path).isFile }
        val byId = ready.associateBy { it.attachment.id }
        val recent = preferred.mapNotNull { byId[it.id]?.attachment }.distinctBy { it.id }.takeLast(8)
        // A file matches by name if the question contains the full name, or the name without its
        // extension when that part has at least 2 characters. Case is ignored, so "Report.pdf"
        // matches "summarize report".
        val namedMatches = ready.filter { file -> val name = file.attachment.name; question.contains(name, true) || name.substringBeforeLast('.').length >= 2 && question.contains(name.substringBeforeLast('.'), true) }
        // Same name with different contents is only allowed when one of them was recently used.
        require(namedMatches.groupBy { it.attachment.name.lowercase(Locale.ROOT) }.all { group -> group.value.map { it.hash }.distinct().size == 1 || group.value.any { file -> recent.any { it.id == file.attachment.id } } }) { context.getString(R.string.pool_ambiguous) }
        val indexPrefs = context.getSharedPreferences("attachment-index-${noteDigest(owner).take(24)}", Context.MODE_PRIVATE)
        val signatures = linkedMapOf<String, String>()
        val changed = ready.mapNotNull { file ->
            val source = File(file.attachment.textPath)
            // The signature changes when the parsed-text file, the description or the name
            // changes. Only files whose stored signature differs are re-sent to the search index.
            val signature = "${source.lastModified()}:${source.length()}:${noteDigest(file.description)}:${noteDigest(file.attachment.name)}"
            if (indexPrefs.getString(file.attachment.id, "") == signature) null else {
                signatures[file.attachment.id] = signature
                HistoryRecord(file.attachment.id, "", file.attachment.name, file.created, RecordingResult(readText(file.attachment) + "\n" + file.description, "", emptyList(), emptyList(), MindMapNode("")))
            }
        }
        val matches = NoteSearchIndex(context, "${owner}-attachments").use { index ->
            index.synchronize(changed + (indexPrefs.all.keys - byId.keys).map { id -> HistoryRecord(id, "", "", 0, RecordingResult("", "", emptyList(), emptyList(), MindMapNode("")), deletedAt = 1) })
            // `commit` saves the new signatures only after `synchronize` returns without throwing,
            // so a failed sync is retried next time.
            indexPrefs.edit().apply { signatures.forEach { (key, value) -> putString(key, value) }; (indexPrefs.all.keys - byId.keys).forEach(::remove) }.commit()
            index.search(byId.keys, queries + question).mapNotNull { byId[it.recordId]?.attachment }
        }
        // Within a group of same-named files, all are kept if the hashes agree. Otherwise only
        // those recently used are kept.
        val named = namedMatches.groupBy { it.attachment.name.lowercase(Locale.ROOT) }.values.flatMap { group ->
            if (group.map { it.hash }.distinct().size == 1) group else group.filter { file -> recent.any { it.id == file.attachment.id } }
        }
        // Search hits among ambiguous name matches that were not kept are left out.
        val hidden = namedMatches.map { it.attachment.id }.toSet() - named.map { it.attachment.id }.toSet()
        // Priority is explicit, then name matches, then search hits, then recent. After removing
        // duplicates, only the first 8 are tried.
        val selected = (
            explicit.mapNotNull { byId[it.id]?.attachment } +
                named.map { it.attachment } + matches.filter { it.id !in hidden } + recent
        ).distinctBy { it.id }
        val selectedLimited = selected.take(8)
        val accepted = mutableListOf<ChatAttachment>()
        var textBytes = 0; var imageBytes = 0
        selectedLimited.forEach { attachment ->
            val request = attachment.requestJson()
            val nextText = textBytes + request.optString("text").length
            val nextImages = imageBytes + request.optJSONArray("images").toStringList().sumOf(String::length)
            // An attachment that would push the totals past 320000 text characters or 9437184
            // image characters is skipped, but later ones can still fit. For example, with 300000
            // text already taken, a 30000-character file is skipped, yet a following
            // 15000-character file is accepted.
            if (nextText <= 320000 && nextImages <= 9437184) { textBytes = nextText; imageBytes = nextImages; accepted += attachment }
        }
        return accepted
    }

    override fun close() = db.close()

    companion object {
        // The lock and change counter live in the companion, so every instance shares them,
        // whatever the account.
        internal val lock = Any()
        private val mutableChanges = MutableStateFlow(0L)
        val changes: StateFlow<Long> = mutableChanges.asStateFlow()
        private fun notifyChanged() = mutableChanges.update { it + 1 }

        // The parsed file is first read as JSON and its "text" field is returned. If that fails,
        // the raw file contents are returned, and "" if the file cannot be read.
        fun readText(file: ChatAttachment): String =
            runCatching { JSONObject(File(file.textPath).readText()).optString("text") }
                .getOrElse { runCatching { File(file.textPath).readText() }.getOrDefault("") }

        fun fileHash(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    digest.update(buffer, 0, count)
                }
            }
            // The result is 64 lowercase hex characters, two per digest byte.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
