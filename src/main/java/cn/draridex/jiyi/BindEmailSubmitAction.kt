/*
 * Submit handler that either shows the consent error or passes a verification-code send step to
 * runAction, along with the shared busy, error, session and route state it holds.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class BindEmailSubmitAction(
    private val context: Context,
    private val routeState: MutableState<String>,
    private val consentState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val resendCooldown: VerificationResendCooldown,
    private val repository: AccountRepository,
    private val phoneState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val smsRetryAtState: MutableLongState,
    private val passwordState: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val sessionState: MutableState<JSONObject?>
) : () -> Unit {
    override fun invoke() {
        // The consent check applies only on the bind-email route, so any other route proceeds, and
        // bind-email proceeds once consent is true. Example: route "bind-email" with consent false
        // sets the consent error and sends nothing.
        if (routeState.value != "bind-email" || consentState.value) {
            runAction(locked, context, scope, busyState, errorState, sessionState, routeState, VerificationCodeSendStep(routeState.value, resendCooldown, repository, context, phoneState, emailModeState, smsRetryAtState, passwordState))
        } else errorState.value = context.getString(R.string.account_consent)
    }

}
