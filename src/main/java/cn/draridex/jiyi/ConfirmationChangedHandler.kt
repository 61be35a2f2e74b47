/*
 * Writes every received string into the confirmation state, replacing whatever value it held
 * before.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ConfirmationChangedHandler(
    private val confirmationState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        confirmationState.value = value
    }
}
