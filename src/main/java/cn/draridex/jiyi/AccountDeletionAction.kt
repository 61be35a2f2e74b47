/*
 * Wraps the account-deletion step AccountDeletionStep in runAction. runAction receives the
 * lock flag, the scope, and the busy, error, focus, keyboard, session and route states. Only the
 * repository, context, password state and route state reach the inner step.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AccountDeletionAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val passwordState: MutableState<String>,
    private val authRouteState: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val sessionState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        runAction(
            locked,
            context,
            scope,
            busyState,
            errorState,
            focusManager,
            keyboardController,
            sessionState,
            authRouteState,
            AccountDeletionStep(
                repository = repository,
                context = context,
                passwordState = passwordState,
                authRouteState = authRouteState,
            ),
        )
    }
}
