/*
 * Renders one row of the chat reading list. It finds the row's message, works out how much of it
 * has been revealed, and draws the bubble with only that share of text animated. A check button
 * that ends the reveal, attachment chips, assistant actions, the failed-question retry prompt and
 * a spacer are added only under the rows selected by the conditions below. The retiring id and
 * Animatable are shared by every row: regenerate writes the id and drives the value to 0, and the
 * matching row fades, slides and shrinks with that value before the retry callback runs.
 */
package cn.draridex.jiyi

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Receives all shared list state through its constructor, so each lazy item call needs only its
 * index.
 */
private class ChatRowItemContent(
    private val items: List<ChatReadingRow>,
    private val reveal: AnswerRevealState,
    private val visibleRows: List<ChatReadingRow>,
    private val retiringIdState: MutableState<String?>,
    private val retiring: Animatable<Float, AnimationVector1D>,
    private val onCitation: (ChatCitation) -> Unit,
    private val interactionBusy: Boolean,
    private val busy: Boolean,
    private val messages: List<ChatMessage>,
    private val scope: CoroutineScope,
    private val currentRetryState: State<((ChatMessage) -> Unit)>,
    private val currentBusyState: State<Boolean>,
    private val onRetry: (ChatMessage) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(rowScope: LazyItemScope, rowIndex: Int) {
        val row = items[rowIndex]
        val message = row.message
        val revealLimit = reveal.limit(message)
        // A reveal limit shorter than the content means the message is still revealing; a limit
        // equal to or past the length means it is complete.
        val streamingMessage = revealLimit < message.content.length
        // The reveal control belongs under the message's last row when that row is visible, or
        // else under its first visible row.
        val firstVisibleKey = visibleRows.firstOrNull { it.message.id == message.id }?.key
        val lastRowVisible = visibleRows.any { it.message.id == message.id && it.last }
        // For a message split into rows A, B and C with only A and B on screen, C is not visible,
        // so the footer goes under A; if no row of the message is visible, it falls back to the
        // last row.
        val visibleInstantFooter = if (lastRowVisible || firstVisibleKey == null) {
            row.last
        } else {
            firstVisibleKey == row.key
        }
        val footerVisible = streamingMessage && visibleInstantFooter
        val isRetiring = retiringIdState.value == message.id
        val rowModifier = Modifier.let { baseModifier ->
            if (isRetiring) {
                baseModifier
                    .clipToBounds()
                    .graphicsLayer {
                        alpha = retiring.value
                        // At value 1 the row is opaque and in place; at 0 it is transparent and
                        // shifted 42 dp to the right.
                        translationX = (1f - retiring.value) * 42.dp.toPx()
                    }
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(constraints)
                        // Reports a height scaled by the same value so the rows below close the
                        // gap, e.g. 200 px at 0.5 gives 100 px; clipToBounds hides the content
                        // that no longer fits.
                        val animatedHeight = (placeable.height * retiring.value).toInt()
                        layout(placeable.width, animatedHeight) {
                            placeable.placeRelative(0, 0)
                        }
                    }
            } else {
                baseModifier
            }
        }
        Column(
            with(rowScope) {
                // With placementSpec null, rows that move are not animated; only appearing and
                // disappearing rows fade.
                Modifier.animateItem(
                    fadeInSpec = tween(180),
                    placementSpec = null,
                    fadeOutSpec = tween(120)
                )
            }.then(rowModifier),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ChatMessageBubble(
                message = message,
                onCitation = onCitation,
                animationLimit = if (streamingMessage) {
                    (revealLimit - row.offset).coerceAtLeast(0)
                } else {
                    // A finished message is given no cap.
                    Int.MAX_VALUE
                },
                row = row
            )
            AnimatedVisibility(
                visible = footerVisible,
                enter = fadeIn(tween(100)),
                exit = fadeOut(tween(100))
            ) {
                RecorderTextButton(
                    onClick = { scope.launch { reveal.progress.snapTo(1f) } },
                    text = {
                        RecorderLucideIcon(
                            icon = LucideIcon.Check,
                            contentDescription = null,
                            tint = RecorderMuted
                        )
                    }
                )
            }
            if (row.last && message.attachments.isNotEmpty()) {
                ChatAttachmentChips(
                    attachments = message.attachments
                )
            }
            // Actions appear only under an assistant message's last row, and only once its reveal
            // is complete.
            if (row.last && message.role == "assistant" && !streamingMessage) {
                MessageActions(
                    message = message,
                    busy = interactionBusy,
                    onRegenerate = {
                        if (!interactionBusy && !currentBusyState.value) {
                            scope.launch {
                                retiringIdState.value = message.id
                                retiring.animateTo(0f)
                                // Runs only after animateTo returns, so the collapse finishes
                                // before the retry starts; reading the State here calls whatever
                                // callback it holds at that moment.
                                currentRetryState.value(message)
                            }
                        }
                    },
                    onCitation = onCitation
                )
            }
            // The failed-question prompt shows for a user message when nothing is busy and either
            // its request is flagged failed or it is the newest message, so no answer followed it.
            if (row.last && message.role == "user" && !busy && (message.requestFailed || messages.lastOrNull()?.id == message.id)) {
                Text(
                    stringResource(R.string.ux_question_failed),
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                RecorderTextButton(
                    onClick = { onRetry(message) },
                    text = {
                        Text(
                            stringResource(R.string.ux_retry),
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Clip
                        )
                    },
                    enabled = !interactionBusy
                )
            }
            if (row.last) {
                // Leaves a gap after each message's final row to separate it from the next
                // message.
                Spacer(Modifier.height(18.dp))
            }
        }
    }
}
