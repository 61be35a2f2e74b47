/*
 * Resets the form for binding an email: drafts are cleared, the route becomes "bind-email" with
 * email mode switched on, consent is unchecked, and the retry time, password, phone and SMS code
 * fields are emptied.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class BindEmailResetAction(
    private val phoneDraftState: MutableState<ContactVerificationDraft>,
    private val emailDraftState: MutableState<ContactVerificationDraft>,
    private val manageRouteState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val consentState: MutableState<Boolean>,
    private val smsRetryAtState: MutableLongState,
    private val passwordState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        clearContactDrafts(phoneDraftState, emailDraftState)
        writeManageRoute(manageRouteState, "bind-email")
        writeEmailMode(emailModeState, true)
        // Unlike the phone reset, this one also clears the consent flag, so it must be given
        // again.
        writeConsent(consentState, false)
        writeSmsRetryAt(smsRetryAtState, 0L)
        writePassword(passwordState, "")
        writePhone(phoneState, "")
        writeSmsCode(smsCodeState, "")
    }
}
