/*
 * Copies a picked content URI into account-scoped app storage, registers it in the attachment pool
 * and builds a JSON text sidecar for it. ChatAttachment tracks the stored file and sidecar paths
 * and round-trips through JSON. prepareChatAttachment copies, registers and then calls
 * parsePoolAttachment. parsePoolAttachment fills the sidecar from local text or an API upload, and
 * may ask for a description of extracted images. Files and sidecars are written to a ".part" temp
 * and then renamed, so readers see either no file or a complete one.
 */
package cn.draridex.jiyi

import java.io.File
import org.json.JSONObject
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

data class ChatAttachment(
    val id: String,
    val name: String,
    val type: String,
    val path: String,
    val textPath: String,
    val size: Long,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("type", type)
        .put("path", path)
        .put("textPath", textPath)
        .put("size", size)

    /**
     * Reads the sidecar and uses it whole when it parses as JSON with both "images" and "text".
     * Otherwise it wraps the raw contents as {"text": ...}. In both cases id, name and type are
     * then added; a missing sidecar makes readText throw.
     */
    fun requestJson(): JSONObject {
        val text = File(textPath).readText()
        val textReference = runCatching { JSONObject(text) }.getOrNull()
        val reference = textReference?.takeIf {
            it.has("images") && it.has("text")
        } ?: JSONObject().put("text", text)
        return reference.put("id", id).put("name", name).put("type", type)
    }

    fun delete() {
        File(path).delete()
        File(textPath).delete()
    }

    /**
     * parsePoolAttachment uses this to skip parsing once both the copy and the sidecar exist.
     */
    val readable: Boolean
        get() = File(path).isFile && File(textPath).isFile

    companion object {
        /**
         * type and size fall back to "" and 0; the other keys throw JSONException when absent.
         */
        fun fromJson(json: JSONObject): ChatAttachment = ChatAttachment(
            id = json.getString("id"),
            name = json.getString("name"),
            type = json.optString("type"),
            path = json.getString("path"),
            textPath = json.getString("textPath"),
            size = json.optLong("size"),
        )
    }
}

suspend fun prepareChatAttachment(context: Context, uri: Uri, api: RecorderApi): ChatAttachment = withContext(Dispatchers.IO) {
    // The owner is captured before the copy and compared again after it, so a copy that straddles
    // an account switch is rejected.
    val owner = AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()
    val boundApi = api.forCurrentAccount()
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null } ?: "attachment"
    val dir = File(context.filesDir, AccountSession.scopedName(context, "chat-attachments")).apply { mkdirs() }
    val id = UUID.randomUUID().toString()
    // For example, "Report.Final.PDF" gives "pdf". A name without a dot gives "", which leaves the
    // stored file named "<id>.". Only letters and digits are kept, at most 8.
    val ext = name.substringAfterLast('.', "").lowercase(Locale.ROOT).filter(Char::isLetterOrDigit).take(8)
    val file = File(dir, "$id.$ext")
    val temp = File(dir, "$id.part")
    val text = File(dir, "$id.txt.json")
    try {
        // A null stream raises the localized unavailable error; any failure removes all three
        // paths before rethrowing.
        context.contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(temp).use { output -> input.copyTo(output, 65536) } }
            ?: error(context.getString(R.string.chat_file_unavailable))
    } catch (cause: Throwable) {
        temp.delete(); file.delete(); text.delete(); throw cause
    }
    val type = if (ext in listOf("jpg", "jpeg", "png", "webp")) "image" else "file"
    val attachment = ChatAttachment(id, name, type, file.absolutePath, text.absolutePath, file.length())
    try {
        if ((AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()) != owner) throw AccountException("SESSION_EXPIRED")
        // Under the shared pool lock, the pool owner is checked, the temp is renamed into place
        // and the entry is registered with the size taken after the rename.
        AttachmentPool(context).use { pool -> synchronized(AttachmentPool.lock) {
            check(pool.owner == owner)
            check(temp.renameTo(file))
            pool.register(attachment.copy(size = file.length()))
        } }
    } catch (cause: Throwable) {
        temp.delete(); throw cause
    }
    // After a successful rename the temp no longer exists, so this delete normally finds nothing.
    temp.delete()
    val stored = attachment.copy(size = file.length())
    // A failed parse keeps the stored attachment; only cancellation and account errors propagate.
    try {
        parsePoolAttachment(context, stored, boundApi)
    } catch (e: Exception) {
        if (e is CancellationException || e is AccountException) throw e
    }
    // Sync is notified whether or not parsing succeeded.
    CloudSyncRuntime.changed(context)
    stored
}

suspend fun parsePoolAttachment(context: Context, attachment: ChatAttachment, api: RecorderApi) = withContext(Dispatchers.IO) {
    val boundApi = api.forCurrentAccount()
    AttachmentPool(context).use { pool ->
        require(pool.get(attachment.id)?.deleted == 0L)
        if (!attachment.readable) {
            val file = File(attachment.path)
            val ext = file.extension.lowercase(Locale.ROOT)
            // Text, markdown and CSV files under 500,000 bytes are read locally with an empty
            // image list; everything else goes through the upload.
            val result = if (ext in listOf("txt", "md", "csv") && file.length() < 500_000L)
                JSONObject().put("text", file.readText()).put("images", JSONArray())
            else boundApi.uploadChatAttachment(file, attachment.name)
            // A result with blank text and no images throws here before any sidecar is written, so
            // the attachment stays unreadable and can be parsed again.
            require(result.optString("text").isNotBlank() || (result.optJSONArray("images")?.length() ?: 0) > 0)
            pool.ensureOwner()
            val temp = File(attachment.textPath + ".part")
            temp.writeText(result.toString())
            check(temp.renameTo(File(attachment.textPath)))
        }
        val stored = pool.get(attachment.id)
        // An unreadable or malformed sidecar gives null images, which skips the description step.
        val images = runCatching { JSONObject(File(attachment.textPath).readText()).optJSONArray("images") }.getOrNull()
        // A description is requested only when none is stored and at least one image exists; other
        // failures are swallowed.
        if (stored?.description.isNullOrBlank() && (images?.length() ?: 0) > 0) {
            val id = attachment.id
            try {
                pool.described(id, boundApi.describeChatAttachment(attachment))
            } catch (e: Exception) {
                if (e is CancellationException || e is AccountException) throw e
            }
        }
    }
}
