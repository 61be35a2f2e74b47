/*
 * Callback that sets the shared show-login flag to true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ShowLoginOn(
    private val showLogin: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogin.value = true
    }
}
