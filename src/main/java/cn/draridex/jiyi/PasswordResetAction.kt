/*
 * Provides the submit handler for password reset as a no-argument callable holding all the form
 * and UI state it needs. It first compares the new password with its confirmation on the device.
 * Only when they match does it hand resetPasswordRequest to runAction as the block, along with the
 * lock flag, scope, busy and error state, focus and keyboard handles, session and route.
 */
package cn.draridex.jiyi

import android.content.Context
import org.json.JSONObject

/**
 * Holds references to shared state, so a call reads the field values as they are at that moment.
 */
internal class PasswordResetAction(
    private val context: Context,
    private val password: androidx.compose.runtime.MutableState<String>,
    private val confirmation: androidx.compose.runtime.MutableState<String>,
    private val error: androidx.compose.runtime.MutableState<String>,
    private val repository: AccountRepository,
    private val emailMode: androidx.compose.runtime.MutableState<Boolean>,
    private val phone: androidx.compose.runtime.MutableState<String>,
    private val smsCode: androidx.compose.runtime.MutableState<String>,
    private val username: androidx.compose.runtime.MutableState<String>,
    private val session: androidx.compose.runtime.MutableState<JSONObject?>,
    private val phoneDraft: androidx.compose.runtime.MutableState<ContactVerificationDraft>,
    private val emailDraft: androidx.compose.runtime.MutableState<ContactVerificationDraft>,
    private val authRoute: androidx.compose.runtime.MutableState<String>,
    private val locked: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
) : () -> Unit {
    override fun invoke() {
        // A mismatch, for example "abc1" against "abc2", sets only the error text and returns, so
        // no request is made and busy is left unchanged.
        if (password.value != confirmation.value) {
            error.value = context.getString(R.string.account_password_mismatch)
            return
        }
        // The confirmation state is passed so the request can clear it after a successful reset.
        runAction(
            locked, context, scope, busy, error, focusManager, keyboardController, session, authRoute,
        ) { resetPasswordRequest(repository, context, emailMode, phone, smsCode, password, username, session, phoneDraft, emailDraft, confirmation, authRoute) }
    }
}
