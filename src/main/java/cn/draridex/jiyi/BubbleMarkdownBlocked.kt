/*
 * Renders the markdown body of a non-user message flagged as contentBlocked. BubbleBody places
 * this inside a SelectionContainer. It reveals only visibleCharacters of the text.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BubbleMarkdownBlocked(
    private val row: ChatReadingRow?,
    private val message: ChatMessage,
    private val visibleCharacters: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The body runs unless p2 masked with 0xb equals 2 while the composer is skipping. In that
        // case skipToGroupEnd keeps the previous output.
        if ((p2 and 0xb) != 2 || !p1.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1341887468, p2, -1, "cn.draridex.jiyi.ChatMessageBubble.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:492)")
            }
            // When row is null, the text falls back to message.content and blocks is passed as
            // null.
            MarkdownMessage(
                row?.text ?: message.content,
                visibleCharacters,
                row?.blocks,
                p1,
                0x200,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p1.skipToGroupEnd()
        }
    }
}
