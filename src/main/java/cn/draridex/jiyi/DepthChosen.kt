/*
 * Hands the picked depth to onDepthChange first, then clears choosingDepth, closing the chooser.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class DepthChosen(
    private val onDepthChange: (Int) -> Unit,
    private val choosingDepth: MutableState<Boolean>,
) : (Int) -> Unit {
    override fun invoke(depth: Int) {
        onDepthChange(depth)
        choosingDepth.value = false
    }
}
