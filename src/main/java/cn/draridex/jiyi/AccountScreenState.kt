/*
 * The account screen's shared steps, for the handlers that hold its state holders: runAction runs
 * one request at a time the way AccountScreen's run does, sendContactCode and switchContactMode
 * are its code and contact-mode steps, and the read and write helpers give each handler one named
 * way to read or set a holder.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hides the keyboard, then runs the action as the overload below does.
 */
internal fun runAction(
    locked: Boolean,
    context: Context,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<in String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    sessionState: MutableState<in JSONObject?>,
    authRouteState: MutableState<in String>,
    action: suspend () -> Unit,
) {
    dismissKeyboard(focusManager, keyboardController)
    runAction(locked, context, scope, busyState, errorState, sessionState, authRouteState, action)
}

/**
 * Runs one account request at a time. busy is set before the coroutine starts, so a second tap in
 * the same frame returns at once. While locked, no request is sent and only the message is shown.
 * An expired session is dropped and the route goes back to login.
 */
internal fun runAction(
    locked: Boolean,
    context: Context,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    errorState: MutableState<in String>,
    sessionState: MutableState<in JSONObject?>,
    routeState: MutableState<in String>,
    action: suspend () -> Unit,
) {
    if (busyState.value) return
    if (locked) {
        errorState.value = context.getString(R.string.account_busy_recording)
        return
    }
    errorState.value = ""
    busyState.value = true
    scope.launch {
        try {
            action()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An expired session is dropped locally and the activity is recreated, so the user
            // ends up on the login route with no stale account state.
            if ((e as? AccountException)?.reason == "SESSION_EXPIRED") {
                AccountSession.clear(context)
                sessionState.value = null
                routeState.value = "login"
                switchIdentity(context)
            }
            // A failure that is not an AccountException has an empty reason and shows the
            // generic unavailable message.
            val message = context.getString(accountError((e as? AccountException)?.reason.orEmpty()))
            RecorderFeedback.show(RecorderFailure("account", message, message))
        } finally {
            // Cleared on success, failure and cancellation alike, so buttons and the progress
            // dialog cannot stay stuck.
            busyState.value = false
        }
    }
}

/**
 * Points the route at the screen for the session now stored, login without one and manage with
 * one, then rebuilds the activity for that account.
 */
internal fun switchIdentity(context: Context, authRoute: MutableState<in String>) {
    authRoute.value = if (AccountSession.read(context) == null) "login" else "manage"
    switchIdentity(context)
}

internal fun dismissKeyboard(focusManager: FocusManager, keyboardController: SoftwareKeyboardController?) {
    focusManager.clearFocus()
    keyboardController?.hide()
}

/** The nickname, else the username; null when both are blank or there is no user. */
internal fun accountDisplayName(user: JSONObject?): String? =
    user?.optString("nickname")?.takeIf { it.isNotBlank() }
        ?: user?.optString("username")?.takeIf { it.isNotBlank() }

internal fun showNicknameReviewFailure(context: Context) {
    val message = context.getString(R.string.account_nickname_blocked)
    RecorderFeedback.show(RecorderFailure("account:nickname", message, message))
}

/**
 * Sends a verification code to the contact in phoneState, as AccountScreen's sendContactCode does.
 * A running cooldown only updates the countdown shown.
 */
internal suspend fun sendContactCode(
    smsCooldown: VerificationResendCooldown,
    repository: AccountRepository,
    context: Context,
    phone: MutableState<String>,
    emailMode: MutableState<Boolean>,
    smsRetryAt: MutableLongState,
    password: MutableState<String>,
    purpose: String,
) {
    val contact = phone.value.trim()
    val useEmail = emailMode.value
    val retryAt = smsCooldown.retryAt(contact, useEmail)
    // A cooldown that is still running only updates the countdown shown; no request is sent.
    if (retryAt > System.currentTimeMillis()) {
        smsRetryAt.longValue = retryAt
        return
    }
    // The cooldown starts before the request so repeated taps cannot resend meanwhile.
    smsRetryAt.longValue = smsCooldown.start(contact, useEmail)
    val body = JSONObject().put(if (useEmail) "email" else "phone", contact).put("purpose", purpose)
    // Binding a contact also sends the account password and the privacy version in effect.
    if (purpose == "bind") {
        body.put("password", password.value).put("privacyVersion", repository.privacyVersion())
    }
    try {
        val response = repository.call(if (useEmail) "/email/code" else "/sms/code", "POST", body)
        // The server's delay has a floor of 60 seconds. 30 becomes 60, 120 stays 120, and a
        // missing field gives 60.
        smsRetryAt.longValue = smsCooldown.start(
            contact,
            useEmail,
            response.optInt("retryAfterSeconds", 60).coerceAtLeast(60),
        )
        TopToast.show(context.getString(if (useEmail) R.string.account_email_sent else R.string.account_sms_sent))
    } catch (e: AccountException) {
        // The local cooldown started above stays in force unless the server gives its own
        // delay. The error still goes to run so it is shown.
        if (e.retryAfterSeconds > 0) {
            smsRetryAt.longValue = smsCooldown.start(contact, useEmail, e.retryAfterSeconds)
        }
        throw e
    }
}

/**
 * Saves the fields into the draft of the mode being left, then loads the other mode's draft, as
 * AccountScreen's switchContactMode does.
 */
internal fun switchContactMode(
    emailMode: MutableState<Boolean>,
    phone: MutableState<String>,
    smsCode: MutableState<String>,
    smsRetryAt: MutableLongState,
    emailDraft: MutableState<ContactVerificationDraft>,
    phoneDraft: MutableState<ContactVerificationDraft>,
    error: MutableState<String>,
    useEmail: Boolean,
) {
    if (emailMode.value == useEmail) return
    val draft = ContactVerificationDraft(phone.value, smsCode.value, smsRetryAt.longValue)
    if (emailMode.value) emailDraft.value = draft else phoneDraft.value = draft
    val next = if (useEmail) emailDraft.value else phoneDraft.value
    emailMode.value = useEmail
    phone.value = next.contact
    smsCode.value = next.code
    smsRetryAt.longValue = next.retryAt
    error.value = ""
}

internal fun clearContactDrafts(
    phoneDraftState: MutableState<in ContactVerificationDraft>,
    emailDraftState: MutableState<in ContactVerificationDraft>,
) {
    phoneDraftState.value = ContactVerificationDraft()
    emailDraftState.value = ContactVerificationDraft()
}

internal fun password(state: MutableState<String>): String = state.value
internal fun setPassword(state: MutableState<String>, value: String) { state.value = value }
internal fun setPhone(state: MutableState<String>, value: String) { state.value = value }
internal fun setSmsCode(state: MutableState<String>, value: String) { state.value = value }
internal fun setConfirmation(state: MutableState<String>, value: String) { state.value = value }
internal fun setError(state: MutableState<String>, value: String) { state.value = value }
internal fun isConsent(state: MutableState<Boolean>): Boolean = state.value
internal fun setDangerousAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) { state.value = value }

internal fun passwordValue(state: MutableState<String>): String = state.value
internal fun setPasswordValue(state: MutableState<String>, value: String) { state.value = value }
internal fun confirmationValue(state: MutableState<String>): String = state.value
internal fun setConfirmationValue(state: MutableState<String>, value: String) { state.value = value }
internal fun setSessionsValue(state: MutableState<List<JSONObject>>, value: List<JSONObject>) { state.value = value }

internal fun writeManageRoute(state: MutableState<String>, value: String) { state.value = value }
internal fun writeEmailMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeConsent(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun writeSmsRetryAt(state: MutableLongState, value: Long) { state.longValue = value }
internal fun writePassword(state: MutableState<String>, value: String) { state.value = value }
internal fun writePhone(state: MutableState<String>, value: String) { state.value = value }
internal fun writeSmsCode(state: MutableState<String>, value: String) { state.value = value }

internal fun readSession(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun writeSession(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }
internal fun readNickname(state: MutableState<String>): String = state.value
internal fun writeNickname(state: MutableState<String>, value: String) { state.value = value }
