/*
 * Adds a modifier to a container that watches each press and collapses the chat attachment drawer
 * when the press lands outside the bounds recorded in its state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

// Collapses the drawer when a press lands outside its bounds (compared in root coordinates).
fun Modifier.dismissChatDrawerOutside(state: ChatAttachmentDrawerState): Modifier = composed {
    // Pointer positions are local to this container, so its root offset is kept to shift them into
    // the root space the bounds use.
    var containerOffset by remember { mutableStateOf(Offset.Zero) }
    onGloballyPositioned { containerOffset = it.positionInRoot() }.pointerInput(state) {
        awaitEachGesture {
            // The Initial pass sees presses before children, even consumed ones, and nothing is
            // consumed, so the press still reaches its target.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            if (!state.expanded) return@awaitEachGesture
            val root = state.bounds ?: return@awaitEachGesture
            if (!root.contains(down.position + containerOffset)) state.expanded = false
        }
    }
}
