/*
 * When invoked, switches the account-management route to "password" and changes nothing else.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PasswordRouteAction(
    private val manageRouteState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        writeManageRoute(manageRouteState, "password")
    }
}
