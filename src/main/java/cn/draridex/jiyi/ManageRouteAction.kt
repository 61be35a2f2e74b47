/*
 * Opens the account deletion route: invoking it only sets the manage route to "delete", where the
 * password is asked before anything is sent.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class ManageRouteAction(
    private val manageRouteState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        writeManageRoute(manageRouteState, "delete")
    }
}
