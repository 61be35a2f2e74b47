/*
 * Turns nickname saving into a no-argument callback that gives runAction the lock flag, context,
 * scope and the busy, error, session and route states, along with a SaveNicknameAction.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The lock flag is copied here as a plain Boolean and stays fixed for this runner's lifetime.
 */
private class SaveNicknameRunner(
    private val repository: AccountRepository,
    private val context: Context,
    private val nicknameState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val routeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The same session state goes to runAction and to the action, so the server response
        // written by the action lands in that shared holder.
        runAction(
            locked = locked,
            context = context,
            scope = scope,
            busyState = busyState,
            errorState = errorState,
            sessionState = sessionState,
            routeState = routeState,
            action = SaveNicknameAction(repository, context, nicknameState, sessionState),
        )
    }
}
