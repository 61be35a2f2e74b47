/*
 * Handles the toggle between email and phone contact mode by passing the new Boolean and every
 * related state to switchContactMode.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal class ContactModeToggle(
    private val emailModeState: MutableState<Boolean>,
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
    private val smsRetryAtState: MutableLongState,
    private val emailDraftState: MutableState<ContactVerificationDraft>,
    private val phoneDraftState: MutableState<ContactVerificationDraft>,
    private val errorState: MutableState<String>,
) : (Boolean) -> Unit {
    /**
     * The states are shared references, so whatever switchContactMode writes to the phone, SMS
     * code, retry time, drafts or error lands directly in the screen's state.
     */
    override fun invoke(value: Boolean) {
        switchContactMode(
            emailModeState,
            phoneState,
            smsCodeState,
            smsRetryAtState,
            emailDraftState,
            phoneDraftState,
            errorState,
            value,
        )
    }
}
