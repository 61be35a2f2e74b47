/*
 * Tap handler that ignores the tap position and only calls dismissKeyboard.
 */
package cn.draridex.jiyi

import androidx.compose.ui.geometry.Offset

private class DismissKeyboardOnTap(private val dismissKeyboard: () -> Unit) : Function1<Offset, Unit> {
    override fun invoke(it: Offset) {
        dismissKeyboard()
    }
}
