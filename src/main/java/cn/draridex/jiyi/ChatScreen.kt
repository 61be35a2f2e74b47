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
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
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
