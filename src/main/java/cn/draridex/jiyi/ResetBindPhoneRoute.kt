/*
 * Puts the contact-binding flow into phone mode: it clears both drafts, routes to the phone
 * binding screen, turns email mode off, zeroes the SMS retry time and empties the password, SMS
 * code and phone fields.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class ResetBindPhoneRoute(
    private val phoneDraftState: MutableState<ContactVerificationDraft?>,
    private val emailDraftState: MutableState<ContactVerificationDraft?>,
    private val routeState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val smsRetryAtState: MutableLongState,
    private val passwordState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
    private val phoneState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clearContactDrafts(phoneDraftState, emailDraftState)
        routeState.value = "bind-phone"
        // Consent is not reset here, unlike in the email reset, so any earlier consent value
        // remains.
        emailModeState.value = false
        smsRetryAtState.longValue = 0L
        passwordState.value = ""
        smsCodeState.value = ""
        phoneState.value = ""
    }
}
