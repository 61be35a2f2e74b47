/*
 * Click handler that adds one to a refresh counter, so anything keyed on it runs again.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState

internal class RefreshIncrement(
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refresh.intValue = refresh.intValue + 1
    }
}
