/*
 * Bumps a refresh counter so that readers see a changed value.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState

private class RefreshAction(
    private val refresh: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Past Int.MAX_VALUE the value wraps to negative, which is still a change.
        refresh.intValue = refresh.intValue + 1
    }
}
