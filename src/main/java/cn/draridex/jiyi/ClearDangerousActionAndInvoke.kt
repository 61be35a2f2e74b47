/*
 * Wraps an action so that running it first clears the pending dangerousAction state, then invokes
 * the action.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ClearDangerousActionAndInvoke(
    private val action: () -> Unit,
    private val dangerousAction: MutableState<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        dangerousAction.value = null
        action()
    }
}
