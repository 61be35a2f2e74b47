/*
 * Copies every value it receives into confirmationState unchanged, with no trimming or validation.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ConfirmationEntryHandler(private val confirmationState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        confirmationState.value = value
    }
}
