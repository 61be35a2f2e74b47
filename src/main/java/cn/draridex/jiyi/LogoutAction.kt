/*
 * Performs logout as a callable click action: inside runAction it posts an empty JSON body to
 * /logout, then calls AccountSession.clear and switchIdentity. An AccountException whose reason is
 * SESSION_EXPIRED counts as already logged out; any other reason is rethrown, which skips the
 * local cleanup.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class LogoutAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val authRoute: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val session: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        runAction(locked, context, scope, busy, error, focusManager, keyboardController, session, authRoute) {
            try {
                repository.call("/logout", "POST", JSONObject())
            } catch (expired: AccountException) {
                if (expired.reason !="SESSION_EXPIRED") throw expired
            }
            // Reached only after a successful call or an expired-session response.
            AccountSession.clear(context)
            switchIdentity(context, authRoute)
        }
    }
}
