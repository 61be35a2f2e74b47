/*
 * Logs in by posting the trimmed username, the raw password and a fixed privacy version, then
 * saves the returned session, clears both password fields and calls switchIdentity.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun accountLogin(
    repository: AccountRepository,
    context: Context,
    username: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    authRoute: MutableState<String>
) {
    // If the call or the cast throws, nothing below runs, so the typed password stays for a retry.
    val data = repository.call(
        "/login",
        "POST",
        JSONObject()
            .put("username", username.value.trim())
            .put("password", password.value)
            .put("privacyVersion", "2026-10-07-v5")
    ) as JSONObject
    AccountSession.save(context, data)
    password.value = ""
    confirmation.value = ""
    switchIdentity(context, authRoute)
}
