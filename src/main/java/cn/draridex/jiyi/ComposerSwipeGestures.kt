/*
 * Tracks one touch gesture to show or hide a composer with vertical swipes. Events are read in the
 * Initial pass and never consumed, so children still receive them. Nothing happens while
 * composerPinned is true. The gesture is abandoned on horizontal movement, multiple pointers or
 * release.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import kotlin.math.abs

suspend fun AwaitPointerEventScope.detectComposerSwipe(
    composerPinned: State<Boolean>,
    composerVisible: MutableState<Boolean>
) {
    // Watch the gesture in the Initial pass without consuming it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (composerPinned.value) return

    val touchSlop = viewConfiguration.touchSlop
    var lockedVertical = false
    var previousY = down.position.y
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.singleOrNull() ?: break
        if (!change.pressed || change.id != down.id || composerPinned.value) break
        val totalY = change.position.y - previousY
        if (!lockedVertical) {
            val totalX = abs(change.position.x - down.position.x)
            // Direction stays undecided until the move passes touch slop on either axis. A mostly
            // horizontal move, including an exact tie, then ends the gesture.
            if (maxOf(totalX, abs(totalY)) < touchSlop) continue
            if (totalX >= abs(totalY)) return
            lockedVertical = true
        }
        if (abs(totalY) >= touchSlop) {
            // Swipe direction changes visibility (up hides, down shows) but never pins it.
            composerVisible.value = totalY > 0
            // Resetting previousY means each further slop-sized move can flip visibility again
            // within the same drag, for example down then up.
            previousY = change.position.y
        }
    }
}
