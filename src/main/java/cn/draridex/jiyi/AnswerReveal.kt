/*
 * Animates a progress value from 0 to 1 whenever a new assistant message appears, so the answer
 * can be revealed over time. Messages already present at first composition are marked seen and
 * never animate.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlin.text.Regex

val ChatCitationPattern = Regex("\\[([NIF]\\d+)\\]")

/**
 * Works out at about 90 characters per second. Example: 45 characters give 500 ms, 10 give 180
 * after clamping, and 500 give 2000.
 */
fun answerRevealDuration(length: Int): Int = (length * 1_000L / 90).coerceIn(180, 2_000).toInt()

/**
 * The reveal of one answer at a time. seen holds the ids already shown, activeId names the answer
 * being revealed and progressOwner the answer the running progress belongs to. Until the reveal of
 * a new active answer has started, its limit is 0, so none of it flashes up whole first.
 */
class AnswerRevealState(val seen: MutableSet<String>) {
    var activeId by mutableStateOf<String?>(null)
    var progressOwner by mutableStateOf<String?>(null)
    val progress = Animatable(1f)
    private var boundaries: Pair<String, AnswerRevealBoundaries>? = null

    /**
     * How many characters of message show: its whole length unless it is the active answer,
     * otherwise the progress share of its length, moved back to a safe boundary.
     */
    fun limit(message: ChatMessage): Int {
        if (message.id != activeId) return message.content.length
        if (progressOwner != message.id) return 0
        val cut = boundaries?.takeIf { it.first == message.content }?.second
            ?: AnswerRevealBoundaries(message.content).also { boundaries = message.content to it }
        return cut.end((message.content.length * progress.value).toInt())
    }
}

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
