/*
 * Deletes the account with the typed password, then clears the stored session and the password
 * field before calling switchIdentity.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class AccountDeletionStep(
    private val repository: AccountRepository,
    private val context: Context,
    private val passwordState: MutableState<String>,
    private val authRouteState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        repository.call("/me", "DELETE", JSONObject().put("password", password(passwordState)))
        // Runs only if the DELETE returned without throwing, so a failed deletion keeps the saved
        // session.
        AccountSession.clear(context)
        setPassword(passwordState, "")
        switchIdentity(context, authRouteState)
    }
}
