/*
 * Writes each new value straight into passwordState wherever a (String) -> Unit callback is
 * expected.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PasswordResetHandler(private val passwordState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
