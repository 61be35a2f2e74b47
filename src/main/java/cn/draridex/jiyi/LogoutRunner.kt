/*
 * Wraps logout as a no-argument callback that passes the lock flag, context, scope and the shared
 * busy, error, session and route states to runAction, with a LogoutAction as the work to run.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The lock flag is a Boolean value fixed when this runner is built; it does not track later
 * changes.
 */
private class LogoutRunner(
    private val repository: AccountRepository,
    private val context: Context,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
    private val routeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The action gets only the repository and context, so any state updates come from
        // runAction.
        runAction(
            locked = locked,
            context = context,
            scope = scope,
            busyState = busyState,
            errorState = errorState,
            sessionState = sessionState,
            routeState = routeState,
            action = LogoutAction(repository, context),
        )
    }
}
