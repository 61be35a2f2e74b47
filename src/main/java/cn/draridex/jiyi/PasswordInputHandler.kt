/*
 * Lets a text field's change callback write its text through setPasswordValue.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PasswordInputHandler(private val passwordState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setPasswordValue(passwordState, value)
}
