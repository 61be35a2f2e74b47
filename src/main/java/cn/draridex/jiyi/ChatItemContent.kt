/*
 * Draws one row of the chat list, where a row is a slice of a message that starts at row.offset.
 * The class holds the row list, the reveal state and the callbacks, and invoke is called for each
 * index with the lazy item scope. Each call works out how much of the row's text to show from the
 * reveal limit. It also fades and shrinks a retiring message. On a message's last row it adds
 * attachments, assistant cards and actions, or the retry prompt for an unanswered question.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

/**
 * The same retiringIdState and retiring are passed to MessageActionHandler, so the id written
 * there picks the row that this class shrinks with the retiring value.
 */
internal class ChatItemContent(
    private val items: List<ChatReadingRow>,
    private val reveal: AnswerRevealState,
    private val lastRevealedRow: String?,
    private val retiringIdState: MutableState<String?>,
    private val retiring: Animatable<Float, AnimationVector1D>,
    private val onCitation: (String) -> Unit,
    private val interactionBusy: Boolean,
    private val busy: Boolean,
    private val messages: List<ChatMessage>,
    private val coroutineScope: CoroutineScope,
    private val model: RecorderViewModel,
    private val onLoginRequested: () -> Unit,
    private val context: Context,
    private val currentRetryState: State<() -> Unit>,
    private val currentBusyState: State<Boolean>,
    private val onRetry: (String) -> Unit,
) {
    /**
     * items[index] throws when index is out of range, so indices must come from the same list that
     * the key and content-type lambdas read.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        val message = row.message
        // limit is a cutoff over the whole message text; a limit at or past the content length
        // means the message is fully shown.
        val limit = reveal.limit(message)
        // Turns the message-wide limit into a count for this row: with limit 120 and row.offset
        // 100, 20 characters show, and with offset 150 the count clamps to 0. Int.MAX_VALUE leaves
        // the bubble unlimited once the reveal is complete.
        val hiddenRevealCount =
            if (limit < message.content.length) (limit - row.offset).coerceAtLeast(0) else Int.MAX_VALUE
        // The revealed-content area shows only while the reveal is unfinished, and only on one
        // row: the message's last row or the row whose key equals lastRevealedRow.
        val showRevealedContent = limit < message.content.length && (row.last || lastRevealedRow == row.key)
        val retiringId by retiringIdState
        // For the retiring message the item fades by retiring.value and reports a height scaled by
        // it, so 0.5 on an 80 px row gives 40 px. clipToBounds hides what is drawn past that
        // height, and placing at 0,0 keeps the top edge fixed while it shrinks.
        val retiringModifier =
            if (retiringId == message.id) {
                Modifier
                    .clipToBounds()
                    .graphicsLayer { alpha = retiring.value }
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        layout(
                            width = placeable.width,
                            height = (placeable.height * retiring.value).roundToInt(),
                        ) {
                            placeable.placeRelative(0, 0)
                        }
                    }
            } else {
                Modifier
            }
        // animateItem exists only in LazyItemScope, hence with(scope); a null placementSpec turns
        // off the move animation while the fades stay.
        with(scope) {
            Column(
                modifier = Modifier
                    .animateItem(
                        fadeInSpec = tween(durationMillis = 180),
                        placementSpec = null,
                        fadeOutSpec = tween(durationMillis = 120),
                    )
                    .then(retiringModifier),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                ChatMessageBubble(
                    message = message,
                    onCitation = onCitation,
                    visibleContentLimit = hiddenRevealCount,
                    row = row,
                )
                AnimatedVisibility(
                    visible = showRevealedContent,
                    enter = fadeIn(animationSpec = tween(durationMillis = 100)),
                    exit = fadeOut(animationSpec = tween(durationMillis = 100)),
                ) {
                    ChatRevealedContent(scope = coroutineScope, reveal = reveal)
                }
                // Attachments appear once per message, under its last row.
                if (row.last && message.attachments.isNotEmpty()) {
                    ChatAttachmentChips(attachments = message.attachments)
                }
                // Cards and actions wait until an unblocked assistant message is fully revealed,
                // so they only appear after the text has finished.
                if (
                    row.last &&
                    message.role == "assistant" &&
                    !message.contentBlocked &&
                    limit >= message.content.length
                ) {
                    if (message.recordingCards.isNotEmpty()) {
                        ChatRecordingCards(
                            cards = message.recordingCards,
                            busy = interactionBusy,
                            onOpenKnowledge = ChatRecordingCardCitation(model, onCitation),
                            onLoginRequested = ChatRecordingCardLogin(
                                model,
                                onLoginRequested,
                                context,
                            ),
                        )
                    }
                    MessageActions(
                        message = message,
                        busy = interactionBusy,
                        handler = MessageActionHandler(
                            message = message,
                            interactionBusy = interactionBusy,
                            coroutineScope = coroutineScope,
                            onLoginRequested = onLoginRequested,
                            context = context,
                            retiringId = retiringIdState,
                            retiring = retiring,
                            currentRetry = currentRetryState,
                            currentBusy = currentBusyState,
                        ),
                        onCitation = onCitation,
                    )
                }
                // A user question gets the failure note and the retry button when nothing is
                // loading and either its request failed or it is still the newest message, meaning
                // no answer came after it.
                if (
                    row.last &&
                    message.role == "user" &&
                    !message.contentBlocked &&
                    !busy &&
                    (
                        message.requestFailed ||
                            messages.lastOrNull()?.id == message.id
                        )
                ) {
                    Text(
                        stringResource(R.string.ux_question_failed),
                        color = recorderMuted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    RecorderTextButton(
                        onClick = {
                            if (canRequestAnswer(onLoginRequested, context)) onRetry(message.id)
                        },
                        enabled = !interactionBusy,
                    ) {
                        Text(stringResource(R.string.ux_retry_answer))
                    }
                }
                // The gap follows only a message's last row, which keeps the rows of one message
                // together and separates messages.
                if (row.last) Spacer(Modifier.height(18.dp))
            }
        }
    }
}
