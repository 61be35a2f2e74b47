/*
 * Click action that adds one to a shared integer revision state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState

private class IncrementRevisionAction(
    private val revision: MutableIntState
) : () -> Unit {
    override fun invoke() {
        revision.intValue += 1
    }
}
