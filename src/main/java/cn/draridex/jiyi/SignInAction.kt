/*
 * Packages the sign-in flow as a no-argument callback. Invoking it passes the locked flag, scope,
 * and busy, error, session and route states to runAction, with a call to signIn as the body. Every
 * value is captured at construction.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class SignInAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val emailModeState: MutableState<Boolean>,
    private val phoneState: MutableState<String>,
    private val smsCodeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
    private val routeState: MutableState<String>,
    private val locked: Boolean,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>
) : () -> Unit {
    /**
     * Because locked is a plain Boolean, a change needs a new instance to take effect.
     */
    override fun invoke() = runAction(locked, context, scope, busyState, errorState, sessionState, routeState) {
        signIn(repository, context, emailModeState, phoneState, smsCodeState, passwordState, sessionState, routeState)
    }
}
