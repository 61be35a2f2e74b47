/*
 * Draws a user's message as plain white 22sp text, which ChatMessageBody puts inside a
 * SelectionContainer so it can be selected. Unlike the markdown lambdas, it takes no
 * visibleCharacters, so the whole text appears at once. It also never reads row.blocks.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun BubbleTextPlain(
    row: ChatReadingRow?,
    message: ChatMessage
) {
    // The text is row.text when a reading row exists, otherwise message.content. Only the
    // colour and the 22sp size are set.
    Text(
        row?.text ?: message.content,
        color = Color.White,
        fontSize = 22.sp,
    )
}
