/*
 * Stores an edited phone number and clears smsCodeState, so any typed SMS code is discarded
 * whenever the number changes.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class PhoneFieldChange(
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setPhone(phoneState, it)
        setSmsCode(smsCodeState, "")
    }
}
