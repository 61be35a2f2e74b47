/*
 * Renders the markdown body of a non-user message flagged as contentBlocked. ChatMessageBody places
 * this inside a SelectionContainer. It reveals only visibleCharacters of the text.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable

@Composable
internal fun BubbleMarkdownBlocked(
    row: ChatReadingRow?,
    message: ChatMessage,
    visibleCharacters: Int
) {
    // When row is null, the text falls back to message.content and blocks is passed as
    // null.
    MarkdownMessage(
        row?.text ?: message.content,
        visibleCharacters,
        row?.blocks,
    )
}
