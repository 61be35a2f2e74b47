/*
 * Renders the action row under one chat message and the sheet that lists its sources. Copy and
 * share both rebuild the same export text from the message content and its citations. Retry is
 * handed to the caller and is disabled while busy. A sources button appears only when citations
 * exist, and it sets a remembered flag that composes a modal bottom sheet. The sheet's list comes
 * from citationListContent, which gets the same flag so that tapping a citation closes the sheet;
 * dismissing the sheet clears the flag too.
 */
package cn.draridex.jiyi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun MessageActions(
    message: ChatMessage,
    busy: Boolean,
    onRetry: () -> Unit,
    onCitation: (ChatCitation) -> Unit
) {
    val context = LocalContext.current
    // This is kept as a MutableState object rather than a delegated var because
    // citationListContent writes false to it. Because it is remembered, the open or closed state
    // survives recomposition.
    val showSources = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Copy puts the export text on the system clipboard under a fixed label, then shows a
        // toast. The text is rebuilt on every click, so it matches the message as it is at tap
        // time.
        RecorderIconButton(
            onClick = {
                val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clip.setPrimaryClip(ClipData.newPlainText("Jiyi Note", message.exportText(context)))
                TopToast.show(context.getString(R.string.message_copied))
            }
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_message_copy),
                contentDescription = stringResource(R.string.note_copy),
                modifier = Modifier.size(20.dp),
                tint = recorderMuted
            )
        }
        // Share sends the same export text as plain text. Wrapping it in createChooser makes the
        // system show an app picker on each tap.
        RecorderIconButton(
            onClick = {
                val share = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, message.exportText(context))
                context.startActivity(Intent.createChooser(share, context.getString(R.string.message_share)))
            }
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_message_share),
                contentDescription = stringResource(R.string.message_share),
                modifier = Modifier.size(20.dp),
                tint = recorderMuted
            )
        }
        // The icon's alpha follows busy separately from the enabled flag: 0.38 while busy and 1
        // otherwise.
        RecorderIconButton(onClick = onRetry, enabled = busy.not()) {
            Icon(
                painter = painterResource(R.drawable.ic_message_retry),
                contentDescription = stringResource(R.string.recording_retry),
                modifier = Modifier.size(20.dp),
                tint = recorderMuted.copy(alpha = if (busy) 0.38f else 1f)
            )
        }
        // The weighted spacer takes all leftover width, which pushes the sources button to the far
        // end of the row.
        Spacer(modifier = Modifier.weight(1f))
        // With no citations the sources button is never composed, so the sheet cannot be opened
        // for that message.
        if (message.citations.isNotEmpty()) {
            RecorderTextButton(onClick = { showSources.value = true }) {
                Icon(
                    painter = painterResource(R.drawable.ic_source_attachment),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = recorderMuted
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(context.getString(R.string.message_sources), color = recorderMuted)
            }
        }
    }

    // The sheet exists only while the flag is true. Its state is created inside this branch, so
    // each opening starts fresh. skipPartiallyExpanded makes it open fully instead of stopping at
    // half height.
    if (showSources.value) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // The empty dragHandle lambda removes the default handle.
        ModalBottomSheet(
            onDismissRequest = { showSources.value = false },
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            containerColor = recorderSurface,
            tonalElevation = 0.dp,
            scrimColor = BottomSheetDefaults.ScrimColor,
            dragHandle = {}
        ) {
            Text(
                text = stringResource(R.string.message_sources),
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 10.dp),
                color = recorderDarkGreen,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The height is capped at 480dp so long source lists scroll inside the sheet instead
            // of growing it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
                content = citationListContent(message, context, onCitation, showSources)
            )
        }
    }
}

private fun ChatMessage.exportText(context: Context): String {
    val sources = if (citations.isEmpty()) "" else {
        citations.joinToString(prefix = "\n\n", separator = "\n") { citation ->
            "[${citation.id}] ${citation.title}${citation.url.takeIf(String::isNotBlank)?.let { "\n$it" }.orEmpty()}"
        }
    }
    return context.labeledAiText(content + sources)
}
