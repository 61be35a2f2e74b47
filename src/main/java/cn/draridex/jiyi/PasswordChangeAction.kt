package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Posts a password change, then drops the stored session and clears both password fields.
 */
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
        repository.call(
            "/password",
            "POST",
            JSONObject().put("password", passwordValue(passwordState)).put("newPassword", confirmationValue(confirmationState))
        )
        // Runs only after the call returns; if it throws, the stored session and typed passwords
        // stay as they were.
        AccountSession.clear(context)
        setPasswordValue(passwordState, "")
        setConfirmationValue(confirmationState, "")
        switchIdentity(context)
    }
}
