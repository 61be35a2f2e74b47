/*
 * Wraps switchContactMode as a (Boolean) -> Unit so a toggle can take it as its change callback;
 * it holds no state of its own, only the contact, SMS code, retry-time, draft and error states it
 * hands on.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class ContactModeHandler(
    private val emailModeState: MutableState<Boolean>,
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
    private val smsRetryAt: MutableLongState,
    private val emailDraftState: MutableState<ContactVerificationDraft>,
    private val phoneDraftState: MutableState<ContactVerificationDraft>,
    private val errorState: MutableState<String>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = switchContactMode(
        emailModeState,
        phoneState,
        smsCodeState,
        smsRetryAt,
        emailDraftState,
        phoneDraftState,
        errorState,
        value
    )
}
