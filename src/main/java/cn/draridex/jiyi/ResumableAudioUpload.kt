/*
 * Uploads an audio file to the server in parts, so that an interrupted transfer can pick up where
 * it stopped. Upload state lives in SharedPreferences scoped to the signed-in user and keyed by a
 * SHA-256 fingerprint of the server, file and options; each record keeps a client key, the options
 * and the server upload id. upload() reuses or creates the server upload, then PUTs checksummed
 * chunks at the offset the server reports, and finally posts completion to get a Job. Before
 * creating, before each chunk and before completing, it confirms that the account and the source
 * file are unchanged.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

internal class ResumableAudioUpload(
    private val context: Context,
    private val api: RecorderApi,
) {
    /**
     * Captured once, at construction; it is empty when there is no session.
     */
    private val owner = AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()
    /**
     * The per-owner file name keeps one account from resuming another account's uploads.
     */
    private val preferences = context.getSharedPreferences("audio-upload-v1-$owner", Context.MODE_PRIVATE)

    private fun ensureOwner() {
        val currentOwner = AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()
        // Throwing CancellationException makes a coroutine caller treat an account switch as
        // cancellation, not as a failure.
        if (owner != currentOwner) throw CancellationException("Audio upload owner changed")
    }

    suspend fun upload(
        file: File,
        options: JSONObject,
        originalName: String,
        uploadIdentity: String,
        progress: suspend (uploaded: Long, total: Long) -> Unit,
    ): Job {
        // Rejects a missing or empty file with IllegalArgumentException.
        require(file.isFile && file.length() > 0L)
        val totalBytes = file.length()
        val sourceModifiedAt = file.lastModified()
        if (totalBytes > MAX_BYTES) {
            throw IllegalArgumentException(context.getString(R.string.long_audio_file_limit, formatFileSize(MAX_BYTES)))
        }
        // Key for the saved upload state: same server, source file and options resume the same upload
        val fingerprint = (
            "${api.baseUrl}\n${file.canonicalPath}\n$totalBytes\n$sourceModifiedAt\n" +
                uploadIdentity.ifBlank { options.toString() }
            ).toByteArray().sha()
        // A missing value yields an empty string, which JSONObject cannot parse, so a fresh record
        // is created. commit() writes synchronously, and check fails if the write did not succeed.
        var record = runCatching { JSONObject(preferences.getString(fingerprint, "").orEmpty()) }.getOrElse {
            JSONObject().put("clientKey", UUID.randomUUID().toString()).put("options", options)
                .also { next ->
                    check(preferences.edit().putString(fingerprint, next.toString()).commit())
                }
        }
        checkUnchanged(file, totalBytes, sourceModifiedAt)
        var upload = if (record.optString("id").isBlank()) {
            // Stored options take precedence, so a resumed upload keeps the options it was first
            // created with.
            create(record, totalBytes, originalName, record.optJSONObject("options") ?: options)
        } else {
            try {
                api.request("/api/audio-uploads/${record.getString("id")}")
            } catch (failure: RecorderApiException) {
                // A 404 or 410 means the server no longer has this upload, so it restarts under a
                // new client key.
                if (failure.statusCode != 404 && failure.statusCode != 410) throw failure
                record = JSONObject().put("clientKey", UUID.randomUUID().toString())
                    .put("options", record.optJSONObject("options") ?: options)
                check(preferences.edit().putString(fingerprint, record.toString()).commit())
                create(record, totalBytes, originalName, record.optJSONObject("options") ?: options)
            }
        }
        // The id is persisted before any chunk is sent, so a later call can resume this upload.
        record.put("id", upload.getString("id"))
        check(preferences.edit().putString(fingerprint, record.toString()).commit())
        val uploadId = upload.getString("id")
        // The id is placed into URL paths, so it must be exactly 64 lowercase hex characters.
        check(uploadId.matches(Regex("[a-f0-9]{64}")))
        val partBytes = upload.getInt("partBytes")
        check(partBytes in 1..MAX_PART_BYTES)
        var offset = upload.getLong("offset")
        check(offset in 0..totalBytes && upload.getLong("sizeBytes") == totalBytes)
        progress(offset, totalBytes)
        var retries = 0
        RandomAccessFile(file, "r").use { input ->
            while (offset < totalBytes) {
                coroutineContext.ensureActive()
                checkUnchanged(file, totalBytes, sourceModifiedAt)
                // For example, with partBytes 8_000_000, a total of 20_000_000 and an offset of
                // 16_000_000, the chunk is 4_000_000. toInt cannot overflow, because chunk is at
                // most MAX_PART_BYTES.
                val chunk = minOf(partBytes.toLong(), totalBytes - offset).toInt()
                val bytes = ByteArray(chunk)
                input.seek(offset)
                input.readFully(bytes)
                val connection = api.open("/api/audio-uploads/$uploadId", "PUT", 120_000)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/octet-stream")
                connection.setRequestProperty("Upload-Offset", offset.toString())
                connection.setRequestProperty("Upload-Checksum", bytes.sha())
                // Fixed-length mode streams the body without buffering it and sends the matching
                // Content-Length.
                connection.setFixedLengthStreamingMode(chunk)
                try {
                    connection.outputStream.use { it.write(bytes) }
                    upload = api.readJson(connection)
                    // The server must acknowledge exactly this chunk, no more and no less.
                    check(upload.getLong("offset") == offset + chunk)
                    offset = upload.getLong("offset")
                    // Resetting here means only consecutive conflicts count toward the limit.
                    retries = 0
                } catch (failure: RecorderApiException) {
                    // On an offset conflict, ask the server where to continue, up to three times in a row
                    if (failure.statusCode != 409 || ++retries > 3) throw failure
                    upload = api.request("/api/audio-uploads/$uploadId")
                    val serverOffset = upload.getLong("offset")
                    // The server offset may only stay the same or move forward.
                    check(serverOffset in offset..totalBytes)
                    offset = serverOffset
                } finally {
                    connection.disconnect()
                }
                progress(offset, totalBytes)
            }
        }
        checkUnchanged(file, totalBytes, sourceModifiedAt)
        return Job.fromJson(api.postJson("/api/audio-uploads/$uploadId/complete", JSONObject(), 120_000))
    }

    private fun checkUnchanged(file: File, totalBytes: Long, modifiedAt: Long) {
        ensureOwner()
        if (file.length() != totalBytes || file.lastModified() != modifiedAt) {
            throw IllegalStateException(context.getString(R.string.long_audio_source_changed))
        }
    }

    private fun create(record: JSONObject, totalBytes: Long, name: String, options: JSONObject): JSONObject {
        ensureOwner()
        // The options are copied through toString, so the put calls below do not change the stored
        // or caller's object.
        return api.postJson("/api/audio-uploads", JSONObject(options.toString())
            .put("clientKey", record.getString("clientKey"))
            .put("sizeBytes", totalBytes)
            .put("originalName", name.take(240)),
            30_000)
    }

    /**
     * Produces lowercase hex, two characters per byte.
     */
    private fun ByteArray.sha() = MessageDigest.getInstance("SHA-256").digest(this)
        .joinToString("") { "%02x".format(it) }
    companion object { const val MAX_BYTES = 16_000_000_000L; const val MAX_PART_BYTES = 8_000_000 }
}
