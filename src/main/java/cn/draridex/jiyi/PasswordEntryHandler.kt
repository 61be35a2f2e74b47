/*
 * Stores each typed value unchanged in passwordState, serving as a text-field change callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PasswordEntryHandler(
    private val passwordState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
