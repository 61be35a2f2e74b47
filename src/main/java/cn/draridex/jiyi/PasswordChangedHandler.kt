/*
 * Copies each new password text into the password state, replacing the previous value.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PasswordChangedHandler(
    private val passwordState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
