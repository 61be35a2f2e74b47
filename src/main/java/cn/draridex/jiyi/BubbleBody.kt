/*
 * Picks how a chat bubble's body is composed from two flags. A non-user message with
 * contentBlocked gets selectable markdown. Any other non-user message gets markdown inside
 * AigcSelection. A user message gets plain text. Each branch builds its content lambda with
 * rememberComposableLambda under its own replace group with a distinct key, so a change of branch
 * replaces the old branch's content rather than reusing it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier

private class BubbleBody(
    private val isUser: Boolean,
    private val message: ChatMessage,
    private val row: ChatReadingRow?,
    private val visibleCharacters: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if ((p2 and 0xb) != 2 || !p1.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-2068268626, p2, -1, "cn.draridex.jiyi.ChatMessageBubble.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:491)")
            }
            // The blocked check must come first, or a blocked non-user message would fall into the
            // AigcSelection branch. For example, isUser=false with contentBlocked=true lands here.
            // isUser=true reaches the plain-text branch whatever contentBlocked is.
            if (!isUser && message.contentBlocked) {
                p1.startReplaceGroup(-2003617227)
                SelectionContainer(
                    null as Modifier?,
                    rememberComposableLambda(
                        1341887468,
                        true,
                        BubbleMarkdownBlocked(row, message, visibleCharacters),
                        p1,
                        54
                    ) as Function2<Composer, Int, Unit>,
                    p1,
                    0x30,
                    1
                )
                p1.endReplaceGroup()
            }else if (!isUser) {
                p1.startReplaceGroup(-2003611760)
                // The lambda key here matches the trace key inside BubbleMarkdownAigc, just as the
                // other two branches match theirs.
                AigcSelection(
                    false,
                    false,
                    rememberComposableLambda(
                        -2132155411,
                        true,
                        BubbleMarkdownAigc(row, message, visibleCharacters),
                        p1,
                        54
                    ) as Function2<Composer, Int, Unit>,
                    p1,
                    0x180,
                    3
                )
                p1.endReplaceGroup()
            }  else {
                p1.startReplaceGroup(-2003606756)
                // visibleCharacters is not passed on here, so user messages are never partially
                // revealed.
                SelectionContainer(
                    null as Modifier?,
                    rememberComposableLambda(
                        -1675553035,
                        true,
                        BubbleTextPlain(row, message),
                        p1,
                        54
                    ) as Function2<Composer, Int, Unit>,
                    p1,
                    0x30,
                    1
                )
                p1.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p1.skipToGroupEnd()
        }
    }
}
