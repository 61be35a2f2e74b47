/*
 * Lays out the account screen's two destructive buttons in a column. Logout passes the lock flag
 * and the shared busy, error, session and auth-route state to a LogoutAction. Delete only hands
 * manageRouteState to a ManageRouteAction.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun AccountActions(
    enabled: Boolean,
    repository: AccountRepository,
    context: Context,
    authRouteState: MutableState<String>,
    locked: Boolean,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    sessionState: MutableState<JSONObject?>,
    manageRouteState: MutableState<String>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A new LogoutAction is built on each recomposition, so it captures the locked flag and
        // state holders passed in that time.
        RecorderActionButton(stringResource(R.string.account_logout), LogoutAction(repository, context, authRouteState, locked, scope, busyState, errorState, focusManager, keyboardController, sessionState), enabled, danger = true)
        // remember has no key, so the first ManageRouteAction and the manageRouteState it captured
        // are reused on every recomposition.
        AccountButton(R.string.account_delete, enabled, danger = true, onClick = remember { ManageRouteAction(manageRouteState) })
    }
}
