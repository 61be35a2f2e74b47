/*
 * A zero-argument callback that sets the shared stop flag back to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ClearStop(
    private val stop: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        stop.value = false
    }
}
