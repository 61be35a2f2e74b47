/*
 * Callback that clears the focused audio path by setting the shared state to null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ClearFocusAudioPath(private val focusAudioPath: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        focusAudioPath.value = null
    }
}
