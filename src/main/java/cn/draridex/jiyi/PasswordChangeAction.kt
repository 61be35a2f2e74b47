/*
 * Changes the account password: the save action hides the keyboard, then PasswordChangeAction
 * posts the old and new passwords to the server and, once that call returns, clears the stored
 * session and both fields before calling switchIdentity. The keyboard is dismissed before the
 * action runs, whatever its result.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PasswordChangeAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val passwordState: MutableState<String>,
    private val confirmationState: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
    private val routeState: MutableState<String>
) : () -> Unit {
    override fun invoke() = runAction(locked, context, scope, busyState, errorState, sessionState, routeState) {
        // The old password goes out as password and the confirmation field's text as newPassword;
        // if this call throws, nothing below runs, so the session and typed values survive a
        // failed change.
        repository.call(
            "/password",
            "POST",
            JSONObject().put("password", passwordValue(passwordState)).put("newPassword", confirmationValue(confirmationState))
        )
        AccountSession.clear(context)
        // Both fields are blanked so neither password lingers in Compose state after the change.
        setPasswordValue(passwordState, "")
        setConfirmationValue(confirmationState, "")
        switchIdentity(context)
    }
}

/**
 * The password page's save button: the old password is in password and the new one in
 * confirmation, as the page holds them.
 */
internal fun passwordSaveAction(
    repository: AccountRepository,
    context: Context,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    authRoute: MutableState<String>,
    locked: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    session: MutableState<JSONObject?>,
): () -> Unit = {
    dismissKeyboard(focusManager, keyboardController)
    PasswordChangeAction(repository, context, password, confirmation, locked, scope, busy, error, session, authRoute)()
}
