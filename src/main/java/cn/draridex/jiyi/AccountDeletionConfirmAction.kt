/*
 * Arms a confirmation for account deletion instead of deleting. Invoking it only stores a deletion
 * action in dangerousActionState through setDangerousAction. Nothing reaches the network until
 * something invokes that stored action, which then goes through runAction and the DELETE on "/me".
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AccountDeletionConfirmAction(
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
    private val dangerousActionState: MutableState<(() -> Unit)?>,
) : () -> Unit {
    override fun invoke() {
        // locked is a plain Boolean copied now, so the stored action keeps the lock value from
        // when it was armed. The MutableState arguments are shared references, and their values
        // are read later.
        setDangerousAction(
            dangerousActionState,
            AccountDeletionAction(
                repository = repository,
                context = context,
                passwordState = passwordState,
                authRouteState = authRouteState,
                locked = locked,
                scope = scope,
                busyState = busyState,
                errorState = errorState,
                focusManager = focusManager,
                keyboardController = keyboardController,
                sessionState = sessionState,
            ),
        )
    }
}
