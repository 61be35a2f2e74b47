/*
 * Switches the shared route state to the delete screen when invoked, with no other effects.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenDeleteRoute(
    private val routeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        routeState.value = "delete"
    }
}
