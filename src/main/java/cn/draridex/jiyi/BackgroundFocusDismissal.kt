/*
 * Clears focus and hides the soft keyboard after a tap that no child consumed.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController

internal fun Modifier.dismissKeyboardOnBackgroundTap(): Modifier = composed {
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Keys restart the gesture handler if either local changes.
    pointerInput(focusManager, keyboardController) {
        awaitEachGesture {
            // The Final pass lets children handle the press first, and consumed downs are still
            // received so the check below can skip them.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
            if (down.isConsumed) return@awaitEachGesture
            // Cancellation yields null, ending the gesture without dismissing anything.
            val up = waitForUpOrCancellation(PointerEventPass.Final) ?: return@awaitEachGesture
            if (!up.isConsumed) {
                focusManager.clearFocus()
                keyboardController?.hide()
            }
        }
    }
}
