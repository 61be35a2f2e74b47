/*
 * Imports picked URIs as chat attachments one at a time. It then clears the query and the file
 * type and sets revealImports.
 */
package cn.draridex.jiyi

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

internal suspend fun pickAttachments(
    uris: List<Uri>,
    context: Context,
    api: RecorderApi,
    query: MutableState<String>,
    fileType: MutableState<AttachmentFileType?>,
    revealImports: MutableState<Boolean>,
) {
    // Import the remaining files even if one fails; the first failure is rethrown at the end.
    var firstError: Exception? = null
    // distinct() means a URI picked twice is imported only once.
    uris.distinct().forEach { uri ->
        try {
            prepareChatAttachment(context, uri, api)
        } catch (error: CancellationException) {
            throw error
        } catch (error: AccountException) {
            // Account errors also end the whole batch at once.
            throw error
        } catch (error: Exception) {
            if (firstError == null) firstError = error
        }
    }
    // Runs even when some imports failed, so the state is reset before the first error is
    // rethrown.
    query.value = ""
    fileType.value = null
    revealImports.value = true
    firstError?.let { throw it }
}
