/*
 * Posts the contact, its code and the password to /email or /phone, depending on email mode. The
 * returned user is merged into a copy of the current session, which is persisted and published.
 * The form fields are then cleared and the route moves to "manage".
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun signIn(
    repository: AccountRepository,
    context: Context,
    emailModeState: MutableState<Boolean>,
    phoneState: MutableState<String>,
    smsCodeState: MutableState<String>,
    passwordState: MutableState<String>,
    sessionState: MutableState<JSONObject?>,
    routeState: MutableState<String>
) {
    // Read once so the path and both field keys follow the same mode.
    val useEmail = emailModeState.value
    val result = repository.call(
        if (useEmail) "/email" else "/phone",
        "POST",
        JSONObject()
            .put(if (useEmail) "email" else "phone", phoneState.value.trim())
            .put(if (useEmail) "emailCode" else "smsCode", smsCodeState.value)
            .put("password", passwordState.value)
            .put("privacyVersion", repository.privacyVersion())
    )
    // Re-parsing the serialized session yields a fresh object, so the one held in state isn't
    // mutated in place.
    val updatedSession = JSONObject(sessionState.value.toString()).put("user", result.getJSONObject("user"))
    AccountSession.save(context, updatedSession)
    sessionState.value = updatedSession
    passwordState.value = ""
    smsCodeState.value = ""
    phoneState.value = ""
    routeState.value = "manage"
    TopToast.show(context.getString(R.string.account_saved))
}
