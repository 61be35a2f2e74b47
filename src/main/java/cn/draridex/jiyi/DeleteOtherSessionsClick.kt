/*
 * Click handler that runs deleteOtherSessions through runAction, handing it the lock flag, scope,
 * busy and error states, focus, keyboard, session and route.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * As a () -> Unit, an instance can be passed wherever a click lambda is expected.
 */
class DeleteOtherSessionsClick(
    private val repository: AccountRepository,
    private val context: Context,
    private val sessions: MutableState<List<JSONObject>>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val session: MutableState<JSONObject?>,
    private val authRoute: MutableState<String>
) : (() -> Unit) {
    override fun invoke() {
        // The action itself uses only repository, context and sessions.
        runAction(locked, context, scope, busy, error, focusManager, keyboardController, session, authRoute) {
            deleteOtherSessions(repository, context, sessions)
        }
    }
}
