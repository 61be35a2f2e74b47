/*
 * Lets an SMS code field's change callback write its text through setSmsCodeValue.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SmsCodeInputHandler(private val smsCodeState: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) = setSmsCodeValue(smsCodeState, value)
}
