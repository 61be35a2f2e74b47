/*
 * Sets the shared help state to true; nothing in this class resets it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class HelpShow(
    private val helpState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        helpState.value = true
    }
}
