/*
 * Animates a progress value from 0 to 1 whenever a new assistant message appears, so the answer
 * can be revealed over time. Messages already present at first composition are marked seen and
 * never animate.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlin.text.Regex

val ChatCitationPattern = Regex("\\[([NIF]\\d+)\\]")

/**
 * Works out at about 90 characters per second. Example: 45 characters give 500 ms, 10 give 180
 * after clamping, and 500 give 2000.
 */
fun answerRevealDuration(length: Int): Int = (length * 1_000L / 90).coerceIn(180, 2_000).toInt()

@Composable
fun rememberAnswerReveal(messages: List<ChatMessage>): AnswerRevealState {
    val state = remember { AnswerRevealState(messages.map(ChatMessage::id).toMutableSet()) }
    val answer = remember(messages) {
        // All current ids are marked seen next, so a recomposition with the same messages does not
        // restart the reveal.
        val next = messages.lastOrNull { it.role == "assistant" && it.id !in state.seen }
        state.seen += messages.map(ChatMessage::id)
        next?.let { state.activeId = it.id }
        messages.lastOrNull { it.id == state.activeId }
    }
    // Keyed on the id, so a change to the active message's content keeps the running animation.
    LaunchedEffect(answer?.id) {
        if (answer == null) return@LaunchedEffect
        state.progress.snapTo(0f)
        state.progressOwner = answer.id
        state.progress.animateTo(
            1f,
            tween(answerRevealDuration(answer.content.length), easing = LinearEasing)
        )
    }
    return state
}
