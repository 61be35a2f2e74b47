/*
 * A suspending step that asks sendContactCode to send a verification code, choosing the purpose
 * from the route it was built with.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.collections.listOf

internal class VerificationCodeSendStep(
    private val route: String,
    private val resendCooldown: VerificationResendCooldown,
    private val repository: AccountRepository,
    private val context: Context,
    private val phoneState: MutableState<String>,
    private val emailModeState: MutableState<Boolean>,
    private val smsRetryAtState: MutableLongState,
    private val passwordState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        sendContactCode(
            resendCooldown,
            repository,
            context,
            phoneState,
            emailModeState,
            smsRetryAtState,
            passwordState,
            if (route in listOf("bind-phone", "bind-email")) "bind" else "recover",
        )
    }
}
