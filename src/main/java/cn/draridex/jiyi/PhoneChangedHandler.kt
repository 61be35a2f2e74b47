/*
 * Stores each new phone text and empties the SMS code, so a code typed for an earlier number is
 * discarded.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class PhoneChangedHandler(
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        phoneState.value = value
        smsCodeState.value = ""
    }
}
