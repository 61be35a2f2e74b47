/*
 * Exports a chat session as a plain-text file and offers it through the system share sheet. The
 * text is built on the caller's thread, written to a cache file on the IO dispatcher, then exposed
 * through a FileProvider content URI with read permission granted to the receiving app.
 * Cancellation is rethrown, and every other failure is reported through RecorderFeedback, not to
 * the caller.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

internal suspend fun exportConversation(
    session: ChatSession,
    context: Context
) {
    try {
        // Layout is the title, a blank line, then each message as "label:" on its own line with
        // its body, and any citations one per line beneath; messages are separated by blank lines.
        val text = session.title + "\n\n" +
            session.messages.joinToString("\n\n") { message ->
                val role = context.getString(
                    if (message.role == "user") R.string.chat_user else R.string.chat_assistant
                )
                // Only assistant messages go through labeledAiText, and all other bodies are
                // copied unchanged.
                val body = if (message.role == "assistant") {
                    context.labeledAiText(message.content)
                } else {
                    message.content
                }
                val citations = message.citations
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString("\n") { it.toString() }
                    ?.let { "\n$it" }
                    .orEmpty()
                "$role:\n$body$citations"
            }
        val file = withContext(Dispatchers.IO) { writeExportFile(context, text) }
        // The authority must match the FileProvider declared as packageName plus ".files" or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                context.getString(R.string.ux_conversation_export)
            )
        )
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported to the user as an export failure.
        throw error
    } catch (error: Exception) {
        val failure = RecorderFailure(
            "conversation-export",
            error.localizedMessage.orEmpty(),
            context.getString(R.string.error_export)
        )
        RecorderFeedback.show(failure)
    }
}

/**
 * Writes to a hidden temporary file first and renames it into place, so a finished-looking export
 * never holds partial text. Any failed check throws IllegalStateException carrying the error code,
 * the temporary file is deleted, and the error goes back to the caller.
 */
private fun writeExportFile(context: Context, text: String): File {
    val directory = File(context.cacheDir, "exports")
    check(directory.isDirectory || directory.mkdirs()) {
        RecorderErrorCodes.EXPORT_FILE_INCOMPLETE
    }
    val temporary = File(
        directory,
        ".conversation-export-${java.util.UUID.randomUUID()}.txt.tmp"
    )
    return try {
        temporary.outputStream().use { output ->
            applyPrivateFilePermission(temporary.path)
            check(temporary.exists()) { RecorderErrorCodes.EXPORT_FILE_INCOMPLETE }
            output.write(text.toByteArray(Charsets.UTF_8))
        }
        // Named by the current time in milliseconds, for example memo-1700000000000.txt, in the
        // same directory as the temporary file.
        val file = File(directory, "memo-${System.currentTimeMillis()}.txt")
        check(temporary.renameTo(file)) { RecorderErrorCodes.EXPORT_FILE_INCOMPLETE }
        file.apply { applyPrivateFilePermission(path) }
    } catch (error: Throwable) {
        temporary.delete()
        throw error
    }
}

/** Leaves the file at path readable and writable by its owner only. */
private fun applyPrivateFilePermission(path: String) {
    val file = File(path)
    file.setReadable(false, false)
    file.setWritable(false, false)
    file.setReadable(true, true)
    file.setWritable(true, true)
}
