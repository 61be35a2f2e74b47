/*
 * Builds the row of chips for chat attachments and opens an attachment in an outside viewer.
 * attachmentPreview copies the stored file into the cache, wraps the copy in a FileProvider URI
 * with a sanitised display name, and returns a view intent. Both openPoolFile and each chip's
 * click launch that intent, but they report failure differently: one through RecorderFeedback, the
 * other through a TopToast. A chip shows a remove button only when onRemove is given, and that
 * button passes back the attachment id.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File

private fun attachmentPreview(
    context: android.content.Context,
    file: ChatAttachment,
): Intent {
    val original = File(file.path)
    // Control characters and path separators are not allowed in the shared display name.
    val previewName = file.name.replace(Regex("[\\\\/\\x00-\\x1f]"), "_")
    // The copy lives at exports/<id>/original.<ext> in the cache, so each attachment has its own
    // folder and a repeat open overwrites the earlier copy; for "/data/x/report.PDF" the copy is
    // original.PDF.
    val renamed = File(context.cacheDir, "exports/${file.id}/original.${original.extension}").also { original.copyTo(it, overwrite = true) }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", renamed, previewName)
    // The extension is lowercased only for the lookup, so "PDF" resolves to application/pdf; a
    // file with no extension gets an empty one and falls back to octet-stream.
    val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(original.extension.lowercase()) ?: "application/octet-stream"
    // Read permission on the URI goes to whichever app handles the intent, which it needs because
    // the copy sits in this app's private cache.
    return Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

internal fun openPoolFile(context: android.content.Context, file: ChatAttachment) {
    // Any exception, whether from copying, building the URI or finding no viewer, is caught and
    // reported with the tag "chat-file-open", the exception message (empty if there is none) and a
    // localized fallback text.
    runCatching { context.startActivity(attachmentPreview(context, file)) }.onFailure {
        RecorderFeedback.show(RecorderFailure("chat-file-open", it.localizedMessage.orEmpty(), context.getString(R.string.chat_file_unavailable)))
    }
}

@Composable
internal fun ChatAttachmentChips(
    attachments: List<ChatAttachment>,
    onRemove: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    LazyRow(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys are attachment ids, so they must be unique within the list, because LazyRow rejects
        // duplicate keys.
        items(attachments, key = { it.id }) { file ->
            Surface(
                onClick = {
                    runCatching { context.startActivity(attachmentPreview(context, file)) }.onFailure {
                        TopToast.show(context.getString(R.string.chat_file_unavailable))
                    }
                },
                shape = RoundedCornerShape(12.dp),
                color = recorderSoftGreen,
            ) {
                Row(
                    Modifier
                        .padding(start = 12.dp, end = if (onRemove == null) 12.dp else 0.dp)
                        .heightIn(min = 44.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(painterResource(R.drawable.ic_source_attachment), null, Modifier.size(18.dp), tint = recorderDarkGreen)
                    Spacer(Modifier.width(6.dp))
                    Text(file.name, Modifier.widthIn(max = 180.dp), color = recorderDarkGreen, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
                    if (onRemove != null) {
                        // The label names the file so a screen reader says which chip the button
                        // removes.
                        val label = stringResource(R.string.delete) + " " + file.name
                        // The lambda is kept across recompositions until onRemove or the file
                        // changes.
                        val remove = remember(onRemove, file) { { onRemove(file.id) } }
                        RecorderIconButton(remove, Modifier.semantics { contentDescription = label }) {
                            Icon(painterResource(R.drawable.ic_source_delete), null)
                        }
                    }
                }
            }
        }
    }
}
