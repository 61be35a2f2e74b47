/*
 * Resets the account-management form for binding a phone: pending contact drafts are cleared, the
 * route becomes "bind-phone", email mode turns off, and the SMS retry time, password, SMS code and
 * phone fields are emptied.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class BindPhoneResetAction(
    private val phoneDraftState: MutableState<ContactVerificationDraft>,
    private val emailDraftState: MutableState<ContactVerificationDraft>,
    private val manageRouteState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val smsRetryAtState: MutableLongState,
    private val passwordState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
    private val phoneState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        clearContactDrafts(phoneDraftState, emailDraftState)
        writeManageRoute(manageRouteState, "bind-phone")
        writeEmailMode(emailModeState, false)
        // Writing 0L discards any retry time left over from an earlier flow.
        writeSmsRetryAt(smsRetryAtState, 0L)
        writePassword(passwordState, "")
        writeSmsCode(smsCodeState, "")
        writePhone(phoneState, "")
    }
}
