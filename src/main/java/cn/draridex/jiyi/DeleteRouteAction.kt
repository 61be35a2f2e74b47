/*
 * Click handler that only switches manageRoute to the "delete" screen key.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class DeleteRouteAction(private val manageRoute: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        manageRoute.value = "delete"
    }
}
