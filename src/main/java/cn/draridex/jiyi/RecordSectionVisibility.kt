/*
 * Shows or hides a record section from vertical swipes, and hides it again after three idle
 * seconds. The observer modifier watches touches on the parent without consuming them and writes
 * into a shared RecordSectionVisibility. The exclude modifier flags touches that start inside
 * nested content so the observer ignores them. The pressed flag pauses the hide timer while a
 * gesture is in progress.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.delay

class RecordSectionVisibility {
    var visible by mutableStateOf(false)
    var pressed by mutableStateOf(false)
    var nestedGesture by mutableStateOf(false)
}

@Composable
fun rememberRecordSectionVisibility(recordId: String): RecordSectionVisibility {
    // Keyed by recordId, so a different record gets a fresh, hidden state.
    val state = remember(recordId) { RecordSectionVisibility() }
    // The effect restarts whenever either key changes, so lifting the finger starts a new
    // three-second countdown and a new press cancels it.
    LaunchedEffect(state.visible, state.pressed) {
        if (state.visible && !state.pressed) { delay(3_000); state.visible = false }
    }
    return state
}

fun Modifier.observeRecordSectionGestures(state: RecordSectionVisibility): Modifier =
    pointerInput(state) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            state.pressed = true
            try {
                // pointerMode: 0 = undecided, 1 = vertical drag, 2 = horizontal drag
                var pointerMode = 0; var shouldIgnorePointer = false; var event = awaitPointerEvent(PointerEventPass.Initial)
                while (true) {
                    // Once a nested gesture was seen, the rest of this gesture is ignored
                    shouldIgnorePointer = shouldIgnorePointer || state.nestedGesture
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change != null && change.pressed) {
                        val delta = change.position - down.position
                        // The axis is chosen once, by the larger component after touch slop is
                        // passed: delta (5, 20) with slop 8 gives vertical.
                        if (pointerMode == 0 && max(abs(delta.x), abs(delta.y)) > viewConfiguration.touchSlop) pointerMode = if (abs(delta.y) > abs(delta.x)) 1 else 2
                        if (pointerMode == 1 && !shouldIgnorePointer) {
                            // Movement since the previous event, not total drag; changes within 1
                            // px either way leave visibility unchanged.
                            val dy = change.position.y - change.previousPosition.y
                            if (dy < -1f) state.visible = true
                            if (dy > 1f) state.visible = false
                        }
                    }
                    // The loop ends only when every pointer is up, so finally clears pressed and
                    // restarts the timer.
                    if (event.changes.none { it.pressed }) break
                    event = awaitPointerEvent(PointerEventPass.Initial)
                }
            } finally { state.pressed = false }
        }
    }

fun Modifier.excludeRecordSectionGestures(state: RecordSectionVisibility): Modifier = pointerInput(state) {
    awaitEachGesture {
        // The Initial pass reaches the parent first, so the observer reads this flag from its next
        // event onward.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        state.nestedGesture = true
        state.visible = false
        try {
            var event = awaitPointerEvent(PointerEventPass.Initial)
            while (event.changes.any { it.pressed }) event = awaitPointerEvent(PointerEventPass.Initial)
        } finally { state.nestedGesture = false }
    }
}
