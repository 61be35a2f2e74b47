/*
 * Picks how a chat bubble's body is composed from two flags. A non-user message with
 * contentBlocked gets selectable markdown. Any other non-user message gets markdown inside
 * AigcSelection. A user message gets plain text. Each branch is its own composable call, so a
 * change of branch replaces the old branch's content rather than reusing it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable

@Composable
internal fun ChatMessageBody(
    isUser: Boolean,
    message: ChatMessage,
    row: ChatReadingRow?,
    visibleCharacters: Int
) {
    // The blocked check must come first, or a blocked non-user message would fall into the
    // AigcSelection branch. For example, isUser=false with contentBlocked=true lands here.
    // isUser=true reaches the plain-text branch whatever contentBlocked is.
    if (!isUser && message.contentBlocked) {
        SelectionContainer {
            BubbleMarkdownBlocked(row, message, visibleCharacters)
        }
    }else if (!isUser) {
        AigcSelection(
            false,
            false,
        ) {
            BubbleMarkdownAigc(row, message, visibleCharacters)
        }
    }  else {
        // visibleCharacters is not passed on here, so user messages are never partially
        // revealed.
        SelectionContainer {
            BubbleTextPlain(row, message)
        }
    }
}
