/*
 * Switches the shared route state to the password screen when invoked, with no other effects.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenPasswordRoute(
    private val routeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        routeState.value = "password"
    }
}
