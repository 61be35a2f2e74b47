/*
 * Resets the shared hash failure flag to false each time it is invoked.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ClearHashFailedAction(private val hashFailedState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        hashFailedState.value = false
    }
}
