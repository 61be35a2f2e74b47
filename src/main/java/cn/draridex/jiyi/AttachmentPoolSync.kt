/*
 * Synchronizes the local attachment pool with the cloud file pool in three passes. It lists remote
 * files page by page when the server's pool version differs from the one stored for this owner,
 * then downloads missing files and applies remote deletions and names. Next it pushes local
 * deletions and unsynced uploads, and finally parses at most two unready attachments. ensureOwner
 * runs before each step so an account change stops the run, and the remote version is stored only
 * after every pass succeeds.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

class AttachmentPoolSync(private val context: Context, private val cloud: CloudSyncRepository) {

    suspend fun sync(): Int {
        val status = cloud.call("/status") as JSONObject
        if (!status.optBoolean("filePool")) return 0
        AttachmentPool(context).use { pool ->
            val preferences =
                context.getSharedPreferences("attachment-sync-${noteDigest(pool.owner).take(24)}", Context.MODE_PRIVATE)
            val version = status.optLong("filePoolVersion", -1)
            val remote = linkedMapOf<String, JSONObject>()
            // Listing is skipped only when the server reports a non-negative version equal to the
            // stored one, and the default -2 never matches. For example, stored 5 and reported 5
            // leave remote empty, so the download pass does nothing, while a reported -1 forces a
            // full listing on every run.
            if (version < 0L || version != preferences.getLong("remoteVersion", -2L)) {
                var after = ""
                do {
                    coroutineContext.ensureActive(); pool.ensureOwner()
                    val page = cloud.call("/files?after=${URLEncoder.encode(after, "UTF-8")}") as JSONObject
                    val files = page.getJSONArray("files").toObjectList { it }
                    files.forEach { remote[it.getString("id")] = it }
                    // Ids must rise strictly past the cursor, so a server that repeats a page
                    // fails here instead of looping forever.
                    if (files.isNotEmpty()) check(files.last().getString("id") > after)
                    // Paging goes on while a page holds exactly 200 items. An empty page exits
                    // through the elvis break.
                    after = files.lastOrNull()?.getString("id") ?: break
                } while (files.size == 200)
            }
            var synced = 0
            remote.forEach { (id, item) ->
                coroutineContext.ensureActive(); pool.ensureOwner()
                // A positive deletedAt is a remote tombstone, so the local copy is removed.
                if (item.optLong("deletedAt") > 0) {
                    pool.remove(id, true)
                    return@forEach
                }
                // A local entry that is not deleted must match the remote hash before it adopts
                // the remote name. A locally deleted entry is left alone so the upload pass can
                // send its DELETE.
                pool.get(id)?.let {
                    if (it.deleted <= 0) {
                        check(it.hash == item.getString("sha256")) { "FILE_POOL_VERSION_CONFLICT" }
                        pool.acceptRemoteName(id, item.getString("name"))
                    }
                    return@forEach
                }
                val size = item.getLong("size")
                // The accepted size range is 1 to 9,999,999 bytes.
                check(size in 1 until 10_000_000L)
                require(id.matches(Regex("[A-Za-z0-9_-]{1,180}")))
                val name = item.getString("name")
                // Only letters and digits after the last dot are kept, up to eight, so "a.b.PDF!"
                // gives "PDF". A name with no dot gives an empty extension.
                val ext = name.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.take(8)
                val file = File(pool.directory, "$id.$ext")
                // The download goes to a .part file that is renamed only after the size and hash
                // checks pass. The finally block deletes it, so a failed download leaves no
                // partial file.
                val partial = File(pool.directory, "$id.part")
                val connection = cloud.connection("/files/$id/content", "GET")
                try {
                    check(cloud.responseCode(connection) == 200)
                    connection.inputStream.use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(65_536); var total = 0L
                            while (true) {
                                val count = input.read(buffer); if (count < 0) break
                                total += count
                                // The loop fails as soon as the stream passes the declared size
                                // instead of reading it to the end.
                                check(total < 10_000_000L && total <= size); output.write(buffer, 0, count)
                            }
                            check(total == size)
                        }
                    }
                    check(AttachmentPool.fileHash(partial) == item.getString("sha256")) { "FILE_HASH_MISMATCH" }
                    pool.ensureOwner(); check(partial.renameTo(file))
                    val attachment =
                        ChatAttachment(id, name, item.getString("type"), file.absolutePath, File(pool.directory, "$id.txt.json").absolutePath, size)
                    pool.register(attachment, item.getLong("createdAt"), true)
                    // Parsing failures do not undo the download; only cancellation and account errors abort.
                    try {
                        pool.storeParsed(attachment, cloud.call("/files/$id/parsed") as JSONObject)
                        parsePoolAttachment(context, attachment, RecorderApi(context))
                    } catch (error: Exception) {
                        if (error is CancellationException || error is AccountException) throw error
                    }
                    synced++
                } finally { connection.disconnect(); partial.delete() }
            }
            for (file in pool.all(true)) {
                coroutineContext.ensureActive(); pool.ensureOwner()
                val id = file.attachment.id
                if (file.deleted > 0) {
                    if (!file.synced) {
                        cloud.call("/files/$id", "DELETE")
                        pool.markSynced(id, true)
                    }
                    continue
                }
                val size = file.attachment.size
                // Files whose sizes fall outside the download range, or that are already synced,
                // are never uploaded.
                if (size < 1 || size >= 10_000_000L || file.synced) continue
                val source = File(file.attachment.path)
                // The file on disk must still match the recorded length and hash before its bytes
                // are sent.
                check(source.length() == file.attachment.size && AttachmentPool.fileHash(source) == file.hash)
                val connection = cloud.connection("/files/$id", "PUT")
                try {
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(source.length())
                    connection.setRequestProperty("Content-Type", "application/octet-stream")
                    connection.setRequestProperty(
                        "X-File-Name",
                        URLEncoder.encode(file.attachment.name, "UTF-8").replace("+", "%20")
                    )
                    connection.setRequestProperty("X-File-Sha256", file.hash)
                    connection.setRequestProperty("X-File-Type", file.attachment.type)
                    connection.setRequestProperty("X-File-CreatedAt", file.created.toString())
                    connection.outputStream.use { output ->
                        FileInputStream(source).use { input -> input.copyTo(output) }
                    }
                    val code = cloud.responseCode(connection)
                    // 410 means the server dropped the file, so it is removed locally too.
                    if (code == 410) {
                        pool.remove(id, true)
                    } else {
                        check(code in 200 until 300) { "FILE_POOL_SYNC_$code" }
                        pool.markSynced(id, expectedName = file.attachment.name)
                        synced++
                    }
                } finally { connection.disconnect() }
            }
            val parsingPrefs =
                context.getSharedPreferences("attachment-parsing-${noteDigest(pool.owner).take(24)}", Context.MODE_PRIVATE)
            // Candidates are unready files or images without a description, up to 20 MiB, that
            // were not tried in the last hour. Only two are handled per run.
            pool.all().filter { file ->
                (!file.ready || file.attachment.type == "image" && file.description.isBlank()) &&
                    file.attachment.size <= 20L * 1024 * 1024 &&
                    System.currentTimeMillis() - parsingPrefs.getLong(file.attachment.id, 0L) >= 60L * 60 * 1000
            }.take(2).forEach { file ->
                coroutineContext.ensureActive(); pool.ensureOwner()
                // The attempt time is committed before parsing, so a failing file is still retried
                // only after an hour.
                parsingPrefs.edit().putLong(file.attachment.id, System.currentTimeMillis()).commit()
                try { parsePoolAttachment(context, file.attachment, RecorderApi(context)) }
                catch (error: Exception) { if (error is CancellationException || error is AccountException) throw error }
            }
            pool.ensureOwner()
            // Storing the version last means an interrupted run lists the remote pool again next
            // time.
            if (version >= 0) check(preferences.edit().putLong("remoteVersion", version).commit())
            return synced
        }
    }
}
