/*
 * Registers an account from the form states, saves the response as the session, then clears the
 * form and switches identity. In email mode the phone and SMS-code states carry the email address
 * and email code.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun registerAccount(
    repository: AccountRepository,
    context: Context,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
    emailModeState: MutableState<Boolean>,
    phoneState: MutableState<String>,
    smsCodeState: MutableState<String>,
    confirmationState: MutableState<String>
) {
    // Only the username and contact value are trimmed; the password and code go as typed.
    val result = repository.call(
        "/register",
        "POST",
        JSONObject()
            .put("username", usernameState.value.trim())
            .put("password", passwordState.value)
            .put("privacyVersion", repository.privacyVersion())
            .put(if (emailModeState.value) "email" else "phone", phoneState.value.trim())
            .put(if (emailModeState.value) "emailCode" else "smsCode", smsCodeState.value)
    )
    // The whole response becomes the session, whereas signIn and updateNickname merge only its
    // user into the existing session.
    AccountSession.save(context, result)
    val name = result.getJSONObject("user").getString("username")
    usernameState.value = name
    // These clears run only if the call and save succeed, so a thrown error leaves the form
    // filled.
    passwordState.value = ""
    confirmationState.value = ""
    smsCodeState.value = ""
    phoneState.value = ""
    switchIdentity(context)
}
