/*
 * Sends a password recovery request to the email or phone endpoint, then clears the signed-in
 * state and the form and sends the UI back to login. Which endpoint and which JSON keys are used
 * depends only on emailMode. If the request or the username lookup throws, none of the clearing
 * below runs, so the entered values stay for a retry.
 */
package cn.draridex.jiyi

import android.content.Context
import org.json.JSONObject

// Resets the password through the email or phone recovery route, then signs out and returns to login.
internal suspend fun resetPasswordRequest(
    repository: AccountRepository,
    context: Context,
    emailMode: androidx.compose.runtime.MutableState<Boolean>,
    phone: androidx.compose.runtime.MutableState<String>,
    smsCode: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    username: androidx.compose.runtime.MutableState<String>,
    session: androidx.compose.runtime.MutableState<JSONObject?>,
    phoneDraft: androidx.compose.runtime.MutableState<ContactVerificationDraft>,
    emailDraft: androidx.compose.runtime.MutableState<ContactVerificationDraft>,
    confirmation: androidx.compose.runtime.MutableState<String>,
    authRoute: androidx.compose.runtime.MutableState<String>,
) {
    val route = if (emailMode.value) "/recover-email" else "/recover-phone"
    // In email mode the phone field holds the address and is sent as "email" with "emailCode";
    // only that contact value is trimmed, while the code and new password go as typed.
    val body = JSONObject().put(if (emailMode.value) "email" else "phone", phone.value.trim()).put(if (emailMode.value) "emailCode" else "smsCode", smsCode.value).put("newPassword", password.value)
    val value = repository.call(route, "POST", body)
    // org.json getString throws if "username" is absent, which stops the sign-out below.
    username.value = value.getString("username")
    // The stored session is cleared first, then the in-memory session and drafts.
    AccountSession.clear(context)
    session.value = null
    clearContactDrafts(phoneDraft, emailDraft)
    password.value = ""
    confirmation.value = ""
    smsCode.value = ""
    phone.value = ""
    authRoute.value = "login"
    TopToast.show(context.getString(R.string.account_password_reset_done))
}
