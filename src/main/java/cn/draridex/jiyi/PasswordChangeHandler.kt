/*
 * Callback that writes each new password string straight into the held Compose state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class PasswordChangeHandler(
    private val passwordState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
