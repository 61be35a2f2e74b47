/*
 * Builds the LazyListScope content for the sources sheet: one block per citation, followed by a
 * divider. Each block shows the title, up to three lines of excerpt, an optional URL and an
 * optional date. Tapping a block closes the sheet through the shared state, then opens a web link,
 * opens a pooled attachment or calls the caller's callback. It returns a lambda rather than
 * emitting items itself, so MessageActions passes it as the LazyColumn content.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date

internal fun citationListContent(
    message: ChatMessage,
    context: Context,
    onCitation: (ChatCitation) -> Unit,
    showSources: MutableState<Boolean>
): LazyListScope.() -> Unit = {
    items(message.citations) { citation ->
        Column(
            modifier = Modifier.fillMaxWidth().clickable(
                enabled = citation.recordId.isNotBlank() || citation.url.isNotBlank() || citation.attachmentId.isNotBlank()
            ) {
                // A block is clickable only if it has a record id, URL or attachment id. The sheet
                // is closed first, so it hides whichever branch runs next.
                showSources.value = false
                // Web links open externally, pooled attachments open locally, anything else goes to the caller.
                when {
                    // Only http and https URLs take this branch. A non-blank URL with any other
                    // scheme falls through to the attachment or callback branches. If
                    // startActivity throws, for example when no app can open the link, the error
                    // is reported under "chat-source-open" with the exception message.
                    citation.url.startsWith("https://") || citation.url.startsWith("http://") ->
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(citation.url)))
                        }.onFailure { RecorderFeedback.show(RecorderFailure("chat-source-open", it.localizedMessage.orEmpty(), context.getString(R.string.error_chat))) }
                    // The pool is opened and closed around a single lookup, and an entry counts
                    // only if deleted is 0. A missing or deleted entry, or a null attachment,
                    // shows the file-unavailable feedback instead.
                    citation.attachmentId.isNotBlank() ->
                        AttachmentPool(context).use { pool ->
                            pool.get(citation.attachmentId)?.takeIf { it.deleted == 0L }?.attachment
                        }?.let { openPoolFile(context, it) }
                            ?: RecorderFeedback.show(RecorderFailure("chat-file-open", "", context.getString(R.string.chat_file_unavailable)))
                    else -> onCitation(citation)
                }
            }.padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("[${citation.id}] ${citation.title}", color = recorderDarkGreen,
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(citation.excerpt, color = recorderInk,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (citation.url.isNotBlank())
                Text(citation.url, color = recorderMuted,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (citation.createdAt.isNotBlank()) {
                // createdAt is read as epoch milliseconds when it parses as a Long. It is then
                // formatted in short date and time style for the first configured locale. Any
                // other text is shown unchanged; for example "12345" is formatted, while
                // "yesterday" appears as is.
                val date = citation.createdAt.toLongOrNull()?.let {
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                        context.resources.configuration.locales[0]).format(Date(it))
                } ?: citation.createdAt
                Text(date, color = recorderMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 22.dp),
            color = recorderGreen.copy(alpha = 0.15f)
        )
    }
}
