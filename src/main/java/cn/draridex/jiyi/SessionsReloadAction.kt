/*
 * Signs out every other session on the server, then refetches and stores the session list and
 * shows a saved toast, all inside runAction.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class SessionsReloadAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val sessionsState: MutableState<List<JSONObject>>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
    private val routeState: MutableState<String>
) : () -> Unit {
    override fun invoke() = runAction(locked, context, scope, busyState, errorState, sessionState, routeState) {
        // The delete runs before the fetch so the stored list already lacks the removed sessions;
        // getJSONArray throws if the reply has no sessions array.
        repository.call("/sessions/others", "DELETE")
        setSessionsValue(
            sessionsState,
            repository.call("/sessions").getJSONArray("sessions").toObjectList { it }
        )
        TopToast.show(context.getString(R.string.account_saved))
    }
}
