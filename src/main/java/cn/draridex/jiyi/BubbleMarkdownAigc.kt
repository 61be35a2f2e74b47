/*
 * Renders the same reading-row markdown as the blocked-message lambda, but for ordinary non-user
 * messages. BubbleBody wraps this one in AigcSelection instead of a SelectionContainer.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class BubbleMarkdownAigc(
    private val row: ChatReadingRow?,
    private val message: ChatMessage,
    private val visibleCharacters: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if ((p2 and 0xb) != 2 || !p1.skipping) {
            if (isTraceInProgress()) {
                // This trace key equals the key BubbleBody passes to rememberComposableLambda when
                // it builds this lambda.
                traceEventStart(-2132155411, p2, -1, "cn.draridex.jiyi.ChatMessageBubble.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:494)")
            }
            // visibleCharacters limits how much of the text MarkdownMessage reveals.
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
