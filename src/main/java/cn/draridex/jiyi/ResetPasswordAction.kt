/*
 * Posts the password values to /password, then drops the stored session, clears both fields and
 * calls switchIdentity with the auth route.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class ResetPasswordAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val passwordState: MutableState<String>,
    private val confirmationState: MutableState<String>,
    private val authRouteState: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        val body = JSONObject()
            .put("password", passwordState.value)
            .put("newPassword", confirmationState.value)
        // If this call throws, nothing after it runs, so the stored session and typed passwords
        // stay as they were.
        repository.call("/password", "POST", body)
        AccountSession.clear(context)
        passwordState.value = ""
        confirmationState.value = ""
        switchIdentity(context, authRouteState)
    }
}
