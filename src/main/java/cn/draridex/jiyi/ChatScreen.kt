/*
 * Helpers for a chat screen: thin readers and writers over Compose state holders, a sign-in gate,
 * a retry flow that animates a message out and back in, a "latest" button that sits above the
 * composer, and an edge-fade modifier. The retry flow first passes through the sign-in gate. It
 * then keeps the message's id in the retiring-id state until the animation ends, so other code
 * reading that state can tell which message is fading.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal fun question(state: MutableState<String>): String = state.value

// Asks for sign-in when a handler is present and no account session is stored.
internal fun canRequestAnswer(onSignInRequired: (() -> Unit)?, context: Context): Boolean {
    // With no handler this always returns true, even when no session is stored. The handler is
    // only invoked when it would block the request.
    if (onSignInRequired != null && AccountSession.read(context) == null) {
        onSignInRequired()
        return false
    }
    return true
}

private fun canAsk(state: MutableState<Boolean>): Boolean = state.value

internal fun setCanAsk(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setComposerHeight(state: MutableState<Dp>, value: Dp) {
    state.value = value
}

private fun composerHeight(state: MutableState<Dp>): Dp = state.value

internal fun retiringId(state: MutableState<String?>): String? = state.value

internal fun setRetiringId(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun currentRetry(state: State<(String) -> Unit>): (String) -> Unit = state.value

// Fades the message out, re-requests its answer, waits until the answer is no longer busy
// and then fades the message back in.
internal fun retry(
    busy: Boolean,
    scope: CoroutineScope,
    onSignInRequired: (() -> Unit)?,
    context: Context,
    retiringIdState: MutableState<String?>,
    retiring: Animatable<Float, AnimationVector1D>,
    currentRetryState: State<(String) -> Unit>,
    currentBusyState: State<Boolean>,
    messageId: String
) {
    // The busy check runs first, so while busy the sign-in prompt is never shown.
    if (!busy && canRequestAnswer(onSignInRequired, context)) {
        // The id is set before the coroutine starts, so the message is marked as retiring from the
        // very first frame of the fade-out.
        setRetiringId(retiringIdState, messageId)
        scope.launch {
            retiring.animateTo(0f, tween(220))
            // The callback is read from the State only after the fade-out, so it is whichever
            // lambda is current at that moment.
            currentRetry(currentRetryState)(messageId)
            // Two frames pass before the busy wait. snapshotFlow emits the current value at once,
            // so without this gap it could match the old not-busy value and fade the message back
            // in immediately.
            withFrameNanos { }
            withFrameNanos { }
            // If busy never returns to false, the message stays faded and the retiring id stays
            // set.
            snapshotFlow { currentBusyState.value }.first { !it }
            retiring.animateTo(1f, tween(180))
            setRetiringId(retiringIdState, null)
        }
    }
}

private fun streaming(state: MutableState<Boolean>): Boolean = state.value

internal fun setStreaming(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun fadeProgress(state: MutableFloatState): Float = state.floatValue

@Composable
private fun ChatLatestButton(
    visible: Boolean,
    showComposer: Boolean,
    composerHeight: Dp,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // For example, with the composer shown and 72dp tall, the inset animates to 72dp over 180ms.
    // Once the composer is hidden, it animates to ChatComposerVerticalPadding over 160ms.
    val bottomInset by animateDpAsState(
        targetValue = if (showComposer) composerHeight else ChatComposerVerticalPadding,
        animationSpec = tween(durationMillis = if (showComposer) 180 else 160),
        label = "Latest button bottom inset"
    )
    RecorderLatestButton(
        visible,
        stringResource(R.string.motion_latest),
        modifier.padding(bottom = bottomInset),
        onClick
    )
}

// Masks the top and/or bottom edge of the content with a gradient fade.
private fun Modifier.fadeChatEdges(top: Boolean, bottom: Boolean): Modifier {
    if (!top && !bottom) {
        return this
    }
    // The offscreen layer makes the DstIn draws below mask only this content, not whatever is
    // drawn behind it.
    return graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithCache {
            // With both edges on a 40px-tall box, each fade is capped at 20px. At density 2, 28dp
            // is 56px, so each fade becomes 20px and the two meet in the middle without
            // overlapping.
            val maxFade = if (top && bottom) size.height / 2 else size.height
            val fadeHeight = 28.dp.toPx().coerceAtMost(maxFade)
            val fadeSize = Size(size.width, fadeHeight)
            val bottomStart = size.height - fadeHeight
            val topBrush = Brush.verticalGradient(
                listOf(Color.Transparent, Color.Black),
                endY = fadeHeight
            )
            val bottomBrush = Brush.verticalGradient(
                listOf(Color.Black, Color.Transparent),
                startY = bottomStart,
                endY = size.height
            )
            onDrawWithContent {
                drawContent()
                if (top && fadeHeight > 0f) {
                    // DstIn scales the content's alpha by the brush, so the content is invisible
                    // at the top edge and fully opaque from fadeHeight down.
                    drawRect(brush = topBrush, size = fadeSize, blendMode = BlendMode.DstIn)
                }
                if (bottom) {
                    drawRect(
                        brush = bottomBrush,
                        topLeft = Offset(0f, bottomStart),
                        size = fadeSize,
                        blendMode = BlendMode.DstIn
                    )
                }
            }
        }
}

/*
 * Builds the chat screen's header and empty-state views as Compose UI, each showing a title or
 * hint over a muted line with the number of searchable notes. Both read text from string resources
 * and use the shared recorder colours, so the two places show the count in the same format.
 */
/**
 * Lays out a pale full-width bar with a bold title stacked above the count line, aligned left and
 * vertically centred within the padded row.
 */
@Composable
private fun ChatHeader(noteCount: Int) {
    Surface(color = recorderPale) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 17.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(stringResource(R.string.nav_chat), fontSize = 22.sp, fontWeight = FontWeight.Bold, color = recorderInk)
                // noteCount is passed as the format argument of the searchable_notes_count
                // resource, so the shown number follows the caller's value.
                Text("${stringResource(R.string.searchable_notes_count, noteCount)}", fontSize = 13.sp, color = recorderMuted)
            }
        }
    }
}

/**
 * Centres its hint and count in a fixed 310dp-tall full-width column, so the block keeps that
 * height whatever space the parent offers.
 */
@Composable
fun EmptyChat(noteCount: Int) {
    Column(
        modifier = Modifier.fillMaxWidth().height(310.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.chat_files_hint), color = recorderInk, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Uses the same resource and styling as the header's count line, so both read alike for a
        // given noteCount.
        Text("${stringResource(R.string.searchable_notes_count, noteCount)}", fontSize = 13.sp, color = recorderMuted)
    }
}

/*
 * Draws one chat message as a bubble aligned to the user's or the assistant's side, with a header
 * line of role name and time above it. A message may also be drawn as one piece of a stack of
 * rows, where ChatReadingRow's index and last flag decide the corner rounding, the shadow, whether
 * the header appears and whether the trailing label is shown. The body text itself comes from
 * ChatMessageBody, which gets the same row and visibleCharacters limit, under selection colors
 * that match the bubble's background.
 */
// Chat message bubble composable, which lays out one message with its role label, timestamp, and content.
@Composable
internal fun ChatMessageBubble(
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

// Draws one citation as a bordered surface with its id and title and, when present, its excerpt.
@Composable
private fun CitationCard(citation: ChatCitation) {
    // The border reuses the text ink at 12% alpha, so it stays a faint outline that follows any
    // change to recorderInk.
    val strokeColor = recorderInk.copy(alpha = 0.12f)
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = recorderSurface,
        border = BorderStroke(1.dp, strokeColor)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // The header is held to one line with an ellipsis, so a long title is cut rather than
            // making the card taller; id 2 with title "Notes" shows as "[2] Notes".
            Text(
                text = "[${citation.id}] ${citation.title}",
                color = recorderInk,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // isNotBlank also skips whitespace-only excerpts, and the spacer sits inside this
            // check, so a title-only card has no trailing gap.
            if (citation.excerpt.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                // At most three lines at a 17 sp line height cap the excerpt at about 51 sp of
                // text before the ellipsis.
                Text(
                    text = citation.excerpt,
                    color = recorderInk,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
        }
    }
}

/*
 * Renders the assistant's "working" chat bubble and turns message ids into clock-time labels.
 * SearchingBubble picks its status text from the readingFiles flag first and then from the
 * NoteQaProgress stage. messageTime reads a trailing number from an id and returns null when that
 * number is not a time.
 */
/**
 * Shows a left-aligned assistant label above a bubble with an indeterminate spinner and one line
 * of status text.
 */
@Composable
internal fun SearchingBubble(readingFiles: Boolean, progress: NoteQaProgress) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Text(
            stringResource(R.string.chat_assistant), modifier = Modifier.padding(bottom = 4.dp), color = recorderMuted,
            fontSize = 14.4.sp, fontWeight = FontWeight.Medium,
        )
        Row(verticalAlignment = Alignment.Top) {
            // The small top-start corner makes the bubble point up toward the label, like a speech
            // bubble.
            Surface(shape = RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp), color = recorderSurface, shadowElevation = 1.dp) {
                Row(Modifier.padding(horizontal = 14.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = recorderGreen, strokeWidth = 2.dp)
                    Spacer(Modifier.width(9.dp))
                    // readingFiles overrides any stage. Only the qa_reading_all stage gets format
                    // arguments: completed 3 and total 10 are passed as its two values. Every
                    // other stage string is resolved with no arguments.
                    Text(
                        if (readingFiles) stringResource(R.string.chat_reading_file) else if (progress.stage == R.string.qa_reading_all) stringResource(progress.stage, progress.completed, progress.total) else stringResource(progress.stage),
                        color = recorderInk, fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

// The part after the last '-' is taken as epoch milliseconds; smaller values are not treated as times.
internal fun messageTime(messageId: String): String? =
    messageId.substringAfterLast('-').toLongOrNull()?.let {
        // An id with no '-' is parsed whole, and a suffix that is not a number gives null. A
        // suffix of "42" falls below the threshold and also gives null. A valid value is formatted
        // as HH:mm in the device's default locale and time zone.
        if (it < 1_000_000_000_000L) null else SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it))
    }

/*
 * Draws one reading row of the chat list: the row's slice of its message, cut to what the answer
 * reveal has reached so far. The newest shown row of an answer still being revealed offers a button
 * that completes the reveal at once. A message's last row adds its attachments, and for a finished
 * assistant answer its recording cards and actions, or for a failed question the retry prompt.
 * retiringAlpha fades the rows of an answer that is being retried.
 */
@Composable
internal fun ChatReadingItem(
    row: ChatReadingRow,
    reveal: AnswerRevealState,
    isNewest: Boolean,
    retiringAlpha: Float,
    onCitation: (ChatCitation) -> Unit,
    enabled: Boolean,
    onRetry: () -> Unit,
) {
    val message = row.message
    val scope = rememberCoroutineScope()
    // limit is a cutoff over the whole message text; at or past the content length the message is
    // fully shown. With limit 120 and row.offset 100, 20 characters of this row show.
    val limit = reveal.limit(message)
    val revealing = limit < message.content.length
    Column(
        Modifier.fillMaxWidth().graphicsLayer { alpha = retiringAlpha },
        horizontalAlignment = Alignment.Start,
    ) {
        ChatMessageBubble(
            message = message,
            onCitation = onCitation,
            visibleCharacters = if (revealing) (limit - row.offset).coerceAtLeast(0) else Int.MAX_VALUE,
            row = row,
        )
        if (revealing && isNewest) {
            RecorderTextButton(onClick = { scope.launch(block = CompleteRevealAction(reveal)) }) {
                Icon(Icons.Default.Check, contentDescription = null, tint = recorderMuted)
            }
        }
        if (row.last && message.attachments.isNotEmpty()) {
            ChatAttachmentChips(attachments = message.attachments)
        }
        // Cards and actions wait until an unblocked answer is fully revealed.
        if (row.last && message.role == "assistant" && !message.contentBlocked && !revealing) {
            if (message.recordingCards.isNotEmpty()) {
                val model: RecorderViewModel = androidx.lifecycle.viewmodel.compose.viewModel()
                ChatRecordingCards(
                    cards = message.recordingCards,
                    busy = !enabled,
                    onOpen = { card -> onCitation(ChatCitation("", card.recordId, card.title, "")) },
                    onAnalyze = { card -> model.analyzeChatRecording(card.recordId) },
                )
            }
            MessageActions(message = message, busy = !enabled, onRetry = onRetry, onCitation = onCitation)
        }
        // A question whose request failed offers the retry prompt.
        if (row.last && message.role == "user" && !message.contentBlocked && message.requestFailed) {
            Text(
                stringResource(R.string.ux_question_failed),
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            RecorderTextButton(onClick = onRetry, enabled = enabled) {
                Text(stringResource(R.string.ux_retry_answer))
            }
        }
        if (row.last) Spacer(Modifier.height(18.dp))
    }
}
