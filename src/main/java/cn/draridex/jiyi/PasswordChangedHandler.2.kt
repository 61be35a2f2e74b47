package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

/**
 * Stores the raw input unchanged; no trimming or validation here.
 */
private class PasswordChangedHandler(private val passwordState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        passwordState.value = value
    }
}
