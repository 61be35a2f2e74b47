/*
 * Deletes the account on the server with the typed password, then clears the local session and
 * input; as a () -> Unit it can serve directly as a click callback.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class AccountDeleteAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val passwordState: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
    private val routeState: MutableState<String>
) : () -> Unit {
    override fun invoke() = runAction(locked, context, scope, busyState, errorState, sessionState, routeState) {
        // The server call comes first, so if it throws, the stored session and typed password stay
        // as they were.
        repository.call("/me", "DELETE", JSONObject().put("password", passwordValue(passwordState)))
        AccountSession.clear(context)
        setPasswordValue(passwordState, "")
        switchIdentity(context)
    }
}
