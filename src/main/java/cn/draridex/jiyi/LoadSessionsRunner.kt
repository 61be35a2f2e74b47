/*
 * Adapts session loading into a plain no-argument callback: each call hands runAction the lock
 * flag, context, scope and the shared busy, error, session and route states, plus a
 * LoadSessionsAction.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The lock flag is a plain Boolean copied at construction, so a runner does not see later lock
 * changes unless it is rebuilt.
 */
private class LoadSessionsRunner(
    private val repository: AccountRepository,
    private val sessionsState: MutableState<List<JSONObject>>,
    private val routeState: MutableState<String>,
    private val locked: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        // The same route state goes to runAction and to the action, so both write to one holder.
        runAction(
            locked = locked,
            context = context,
            scope = scope,
            busyState = busyState,
            errorState = errorState,
            sessionState = sessionState,
            routeState = routeState,
            action = LoadSessionsAction(repository, sessionsState, routeState),
        )
    }
}
