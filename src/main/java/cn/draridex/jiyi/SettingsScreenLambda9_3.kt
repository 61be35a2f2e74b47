/*
 * Click handler that shows the account page when AccountSession.read returns a session for the
 * context, and otherwise calls the login callback.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState

private class SettingsScreenLambda9_3(
    private val context: Context,
    private val onLoginRequested: () -> Unit,
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Without a stored session the user has to log in before seeing the account page
        if (AccountSession.read(context) == null) {
            // The page state is left unchanged on this branch.
            onLoginRequested()
        } else {
            pageState.value = "account"
        }
    }
}
