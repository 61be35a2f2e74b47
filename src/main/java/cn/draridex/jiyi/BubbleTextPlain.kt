/*
 * Draws a user's message as plain white 22sp text, which BubbleBody puts inside a
 * SelectionContainer so it can be selected. Unlike the markdown lambdas, it takes no
 * visibleCharacters, so the whole text appears at once. It also never reads row.blocks.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

internal class BubbleTextPlain(
    private val row: ChatReadingRow?,
    private val message: ChatMessage
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        if ((p2 and 0xb) != 2 || !p1.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1675553035, p2, -1, "cn.draridex.jiyi.ChatMessageBubble.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatScreen.kt:495)")
            }
            // The text is row.text when a reading row exists, otherwise message.content. Only the
            // colour and the 22sp size are set. Every other style argument is left null or zero,
            // and the trailing integers are passed along with the composer.
            Text(
                row?.text ?: message.content,
                null,
                Color.White,
                0L,
                null,
                null as FontWeight?,
                null as FontFamily?,
                0L,
                null as TextDecoration?,
                null as TextAlign?,
                22.sp,
                0,
                false,
                0,
                0,
                null as kotlin.jvm.functions.Function1<TextLayoutResult, Unit>?,
                null as TextStyle?,
                p1,
                384,
                6,
                130042
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // On a skipped recomposition, the text emitted earlier is kept unchanged.
            p1.skipToGroupEnd()
        }
    }
}
