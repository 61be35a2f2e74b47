/*
 * Callback that requests the login screen by setting the shared showLogin flag to true.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ShowLoginSetter(
    private val showLogin: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogin.value = true
    }
}
