/*
 * Runs its body through runAction together with the lock flag, busy and error holders and focus
 * helpers. The body posts the form to the repository, copies the returned user into a session
 * copy, persists it, and clears the form.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Binds an e-mail address or phone number to the account, then merges the returned user into the stored session.
internal class AccountSubmitAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val emailModeState: MutableState<Boolean>,
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
    private val manageRouteState: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val authRouteState: MutableState<String>
) : () -> Unit {
    override fun invoke() = runAction(locked, context, scope, busyState, errorState, focusManager, keyboardController, sessionState, authRouteState) {
        // One flag picks both endpoint and keys: email mode sends the trimmed phoneState text to
        // /email as email with emailCode, otherwise to /phone as phone with smsCode.
        val path = if (emailModeState.value) "/email" else "/phone"
        val body = JSONObject()
            .put(if (emailModeState.value) "email" else "phone", phoneState.value.trim())
            .put(if (emailModeState.value) "emailCode" else "smsCode", smsCodeState.value)
            .put("password", passwordState.value)
            .put("privacyVersion", repository.privacyVersion())
        val response = repository.call(path, "POST", body)
        // Reparsing the session's text yields a copy, so the held object stays unchanged; a null
        // session becomes the text null, which JSONObject rejects.
        val session = JSONObject("${sessionState.value}")
            .put("user", response.getJSONObject("user"))
        AccountSession.save(context, session)
        sessionState.value = session
        // These resets run only after the call and save return normally; a thrown error skips them
        // and keeps the typed values.
        passwordState.value = ""
        smsCodeState.value = ""
        phoneState.value = ""
        manageRouteState.value = "manage"
        TopToast.show(context.getString(R.string.account_saved))
    }
}
