/*
 * Draws one chat message as a bubble aligned to the user's or the assistant's side, with a header
 * line of role name and time above it. A message may also be drawn as one piece of a stack of
 * rows, where ChatReadingRow's index and last flag decide the corner rounding, the shadow, whether
 * the header appears and whether the trailing label is shown. The body text itself comes from
 * ChatMessageBody, which gets the same row and visibleCharacters limit, under selection colors
 * that match the bubble's background.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Chat message bubble composable, which lays out one message with its role label, timestamp, and content.
@Composable
fun ChatMessageBubble(
    message: ChatMessage,
    onCitation: (ChatCitation) -> Unit,
    visibleCharacters: Int = Int.MAX_VALUE,
    row: ChatReadingRow? = null,
) {
    // Any role other than "user" is treated as the assistant.
    val isUser = message.role == "user"
    val isAssistant = !isUser
    val bubbleShape =
        if (row == null || (row.index <= 0 && row.last)) {
            if (isUser) {
                RoundedCornerShape(
                    topStart = 16.dp,
                    topEnd = 4.dp,
                    bottomStart = 16.dp,
                    bottomEnd = 16.dp,
                )
            } else {
                RoundedCornerShape(
                    topStart = 4.dp,
                    topEnd = 16.dp,
                    bottomStart = 16.dp,
                    bottomEnd = 16.dp,
                )
            }
        } else {
            // For a stack with rows 0, 1 and 2 where row 2 is last, row 0 is rounded only on top,
            // row 1 is square, and row 2 is rounded only at the bottom, so the pieces join without
            // gaps in their outline.
            RoundedCornerShape(
                topStart = if (row.index == 0) 16.dp else 0.dp,
                topEnd = if (row.index == 0) 16.dp else 0.dp,
                bottomStart = if (row.last) 16.dp else 0.dp,
                bottomEnd = if (row.last) 16.dp else 0.dp,
            )
        }
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // The header is drawn once per message, above a whole bubble or above row 0 only, so later
        // pieces of a stack sit directly under the first.
        if (row == null || row.index == 0) {
            Row(
                modifier = Modifier.padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val role = if (isUser) {
                    stringResource(R.string.chat_user)
                } else {
                    stringResource(R.string.chat_assistant)
                }
                // Keyed on message.id, so the time text is worked out again only when the bubble
                // shows a different message; a null result drops the time and keeps only the role.
                val messageTimeText = remember(message.id) { messageTime(message.id) }
                // For the user the time goes before the role name, mirroring the right-aligned
                // layout; the assistant branch below puts it after.
                if (isUser && messageTimeText != null) {
                    Text(
                        text = messageTimeText,
                        color = recorderMuted,
                        fontSize = 14.4.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.alignByBaseline(),
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = role,
                    color = recorderMuted,
                    fontSize = 14.4.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.alignByBaseline(),
                )
                if (!isUser && messageTimeText != null) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = messageTimeText,
                        color = recorderMuted,
                        fontSize = 14.4.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.alignByBaseline(),
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The user bubble is capped at 310dp, while the assistant bubble may reach the screen
            // width less 28dp, e.g. 332dp on a 360dp-wide screen. Only a whole bubble gets a
            // shadow (2dp for the user, 1dp for the assistant), and stacked pieces get none.
            Surface(
                modifier =
                    Modifier.widthIn(
                        max =
                            if (isUser) {
                                310.dp
                            } else {
                                LocalConfiguration.current.screenWidthDp.dp - 28.dp
                            },
                    ),
                shape = bubbleShape,
                color = if (isUser) recorderButtonBlue else recorderSurface,
                shadowElevation = if (row != null && (row.index > 0 || !row.last)) 0.dp else if (isUser) 2.dp else 1.dp,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // The selection highlight is translucent white on the user's blue bubble and
                    // translucent orange on the assistant's surface, so selected text stays
                    // visible on either background.
                    CompositionLocalProvider(
                        LocalTextSelectionColors provides
                            TextSelectionColors(
                                handleColor = recorderOrange,
                                backgroundColor = if (isUser) Color.White.copy(alpha = 0.30f) else recorderOrange.copy(alpha = 0.22f),
                            ),
                    ) {
                        ChatMessageBody(
                            isUser = isUser,
                            message = message,
                            row = row,
                            visibleCharacters = visibleCharacters,
                        )
                    }
                    // The generated-content label is shown only on assistant messages that are not
                    // blocked, and only once, under a whole bubble or under the last row of a
                    // stack.
                    if (
                        isAssistant &&
                        !message.contentBlocked &&
                        (row == null || row.last)
                    ) {
                        Text(
                            text = stringResource(R.string.aigc_generated_label),
                            color = recorderMuted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
