/*
 * Puts the contact-binding flow into email mode: it clears both contact drafts, routes to the
 * email binding screen, and empties the password, phone and SMS code fields.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class ResetBindEmailRoute(
    private val phoneDraftState: MutableState<ContactVerificationDraft?>,
    private val emailDraftState: MutableState<ContactVerificationDraft?>,
    private val routeState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val consentState: MutableState<Boolean>,
    private val smsRetryAtState: MutableLongState,
    private val passwordState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clearContactDrafts(phoneDraftState, emailDraftState)
        routeState.value = "bind-email"
        emailModeState.value = true
        // This email reset also clears consent, which the phone reset leaves alone, so consent has
        // to be given again here.
        consentState.value = false
        // Zero is stored as the SMS retry time, so no value carries over from an earlier attempt.
        smsRetryAtState.longValue = 0L
        passwordState.value = ""
        phoneState.value = ""
        smsCodeState.value = ""
    }
}
