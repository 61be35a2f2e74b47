/*
 * Changes the account password: invoke hands runAction a block that posts the password and its
 * confirmation to "/me/password" and then empties both fields.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class AccountScreen_29_4_1_13(
    private val repository: AccountRepository,
    private val context: Context,
    private val passwordState: MutableState<String>,
    private val confirmationState: MutableState<String>,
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
        ) {
            // Both values are read from their states when the block runs, not when this object is
            // built, so the latest typed text is sent.
            repository.call(
                "/me/password",
                "POST",
                JSONObject()
                    .put("password", password(passwordState))
                    .put("confirmation", password(confirmationState)),
            )
            // Clearing runs only after the call returns normally; if it throws, the rest of the
            // block is skipped and the typed passwords stay in the fields.
            setPassword(passwordState, "")
            setPassword(confirmationState, "")
        }
    }
}
