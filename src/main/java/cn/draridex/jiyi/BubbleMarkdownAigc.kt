/*
 * Renders the same reading-row markdown as the blocked-message lambda, but for ordinary non-user
 * messages. ChatMessageBody wraps this one in AigcSelection instead of a SelectionContainer.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable

@Composable
internal fun BubbleMarkdownAigc(
    row: ChatReadingRow?,
    message: ChatMessage,
    visibleCharacters: Int
) {
    // visibleCharacters limits how much of the text MarkdownMessage reveals.
    MarkdownMessage(
        row?.text ?: message.content,
        visibleCharacters,
        row?.blocks,
    )
}
