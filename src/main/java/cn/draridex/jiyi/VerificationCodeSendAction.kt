/*
 * A click handler that sends a verification code for the current route. For "bind-email" it first
 * requires consent. Otherwise, or once consent is given, it hands runAction the step
 * VerificationCodeSendStep, which calls sendContactCode. The lock flag, scope and busy, focus,
 * keyboard, session and route states go only to runAction. The cooldown, repository, phone, mode,
 * retry-time and password states go to the step.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VerificationCodeSendAction(
    private val route: String,
    private val context: Context,
    private val consentState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val resendCooldown: VerificationResendCooldown,
    private val repository: AccountRepository,
    private val phoneState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val smsRetryAtState: MutableLongState,
    private val passwordState: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val sessionState: MutableState<JSONObject?>,
    private val authRouteState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The consent check applies only to "bind-email". "bind-phone" and every other route go
        // straight to runAction even when consentState is false.
        if (route == "bind-email" && !isConsent(consentState)) {
            setError(errorState, context.getString(R.string.account_consent))
            // Returning here means runAction is never called, so no request is made and this
            // handler leaves the busy state untouched.
            return
        }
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
            VerificationCodeSendStep(
                route = route,
                resendCooldown = resendCooldown,
                repository = repository,
                context = context,
                phoneState = phoneState,
                emailModeState = emailModeState,
                smsRetryAtState = smsRetryAtState,
                passwordState = passwordState,
            ),
        )
    }
}
