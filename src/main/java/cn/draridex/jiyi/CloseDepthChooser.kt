/*
 * Dismisses the depth chooser by clearing the shared flag, leaving the depth unchanged.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class CloseDepthChooser(
    private val choosingDepth: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        choosingDepth.value = false
    }
}
