/*
 * Resends a verification code, choosing its purpose from the current route and handing contact,
 * cooldown and retry state to sendContactCode.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class ResendCodeAction(
    private val routeState: MutableState<String>,
    private val resendCooldown: VerificationResendCooldown,
    private val repository: AccountRepository,
    private val context: Context,
    private val phoneState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val smsRetryAt: MutableLongState,
    private val passwordState: MutableState<String>
) {
    /**
     * Unlike the sibling handlers, this is a suspend operator, not a () -> Unit, so it has to be
     * called from a coroutine rather than passed straight to a click handler.
     */
    suspend operator fun invoke() {
        // Binding routes request a binding code, every other route a recovery code.
        val purpose = if (routeValue(routeState) in listOf("bind-phone", "bind-email")) "bind" else "recover"
        sendContactCode(
            resendCooldown,
            repository,
            context,
            phoneState,
            emailModeState,
            smsRetryAt,
            passwordState,
            purpose
        )
    }
}
