package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

/**
 * Stores the raw input; compared with the password on reset submit.
 */
private class ConfirmationChangedHandler(private val confirmationState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        confirmationState.value = value
    }
}
