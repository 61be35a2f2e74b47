/*
 * Passes chat messages, callbacks and attachment state straight through to ChatScreen, along with
 * a positional false argument. The only choice made here is the list's top padding, which depends
 * on whether the intro is shown.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Composable
internal fun ConversationChatContent(
    messages: List<ChatMessage>,
    noteCount: Int,
    busy: Boolean,
    onSend: (String) -> Unit,
    onCitation: (ChatCitation) -> Unit,
    onRetry: (String) -> Unit,
    attachments: ChatAttachmentDrawerState,
    onLoginRequested: () -> Unit,
    onOpenAttachmentPool: () -> Unit,
    showIntro: Boolean,
) {
    ChatScreen(
        messages = messages,
        noteCount = noteCount,
        busy = busy,
        onSend = onSend,
        onCitation = onCitation,
        onRetry = onRetry,
        false,
        attachmentDrawer = attachments,
        onLoginRequested = onLoginRequested,
        onOpenAttachmentPool = onOpenAttachmentPool,
        topContentPadding = if (showIntro) {
            16.dp
        } else {
            // Without the intro, the list leaves room for one toolbar button plus its padding
            // above and below.
            ConversationToolbarButtonSize + ConversationToolbarPadding * 2
        }
    )
}
