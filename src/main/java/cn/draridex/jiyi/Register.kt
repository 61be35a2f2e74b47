/*
 * Registers an account, saves the returned session, takes the server's username, clears the form
 * fields and calls switchIdentity.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun register(
    repository: AccountRepository,
    context: Context,
    username: MutableState<String>,
    password: MutableState<String>,
    emailMode: MutableState<Boolean>,
    phone: MutableState<String>,
    smsCode: MutableState<String>,
    confirmation: MutableState<String>,
    authRoute: MutableState<String>
) {
    // emailMode picks both keys, so phone holds an email address when it is true: true sends
    // "email" and "emailCode", false sends "phone" and "smsCode".
    val payload = JSONObject()
        .put("username", username.value.trim())
        .put("password", password.value)
        .put("privacyVersion", repository.privacyVersion())
        .put(if (emailMode.value) "email" else "phone", phone.value.trim())
        .put(if (emailMode.value) "emailCode" else "smsCode", smsCode.value)
    val data = repository.call("/register", "POST", payload, timeout = 30_000) as JSONObject
    AccountSession.save(context, data)
    // Throws if user is missing, after the session is already saved and before any field is
    // cleared.
    val user = data.getJSONObject("user")
    username.value = user.getString("username")
    password.value = ""
    confirmation.value = ""
    smsCode.value = ""
    phone.value = ""
    switchIdentity(context, authRoute)
}
