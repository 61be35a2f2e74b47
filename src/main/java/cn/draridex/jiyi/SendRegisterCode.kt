/*
 * Requests a registration verification code by passing every argument to sendContactCode with the
 * purpose fixed to "register".
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

suspend fun sendRegisterCode(
    cooldown: VerificationResendCooldown,
    repository: AccountRepository,
    context: Context,
    phone: MutableState<String>,
    emailMode: MutableState<Boolean>,
    smsRetryAt: MutableLongState,
    password: MutableState<String>
) {
    // No checks here: all state is passed through unchanged.
    sendContactCode(cooldown, repository, context, phone, emailMode, smsRetryAt, password, "register")
}
