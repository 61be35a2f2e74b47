/*
 * Shows the account-management rows for phone, email, password and sessions. Each click handler
 * writes into caller-owned states: it sets manageRoute to a screen key and clears the input fields
 * that screen reuses, so no earlier entry carries over. The phone and email rows also seed a
 * ContactVerificationDraft. The sessions row loads the session list through runAction before it
 * changes the route.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.AccountSettingsGroup(
    user: JSONObject?,
    enabled: Boolean,
    emailMode: MutableState<Boolean>,
    phoneDraft: MutableState<ContactVerificationDraft>,
    emailDraft: MutableState<ContactVerificationDraft>,
    manageRoute: MutableState<String>,
    smsRetryAt: MutableLongState,
    password: MutableState<String>,
    smsCode: MutableState<String>,
    phone: MutableState<String>,
    consent: MutableState<Boolean>,
    repository: AccountRepository,
    sessions: MutableState<List<JSONObject>?>,
    locked: Boolean,
    context: Context,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    session: MutableState<JSONObject?>,
    authRoute: MutableState<String?>,
) {
    // Resolved once and shared as the subtitle fallback for both contact rows. optString yields an
    // empty string for an absent key, so a missing masked value, or a blank one such as "", shows
    // this text.
    val unboundText = stringResource(R.string.audit_account_contact_unbound)
    // The contact rows open the bind-phone and bind-email routes through their reset actions,
    // which clear both drafts and the fields those routes reuse.
    RecorderSettingsRow(
        icon = R.drawable.ic_settings_shield,
        title = stringResource(R.string.account_bind_phone),
        subtitle = user?.optString("phoneMasked")?.takeIf(String::isNotBlank) ?: unboundText,
        enabled = enabled,
        onClick = BindPhoneResetAction(phoneDraft, emailDraft, manageRoute, emailMode, smsRetryAt, password, smsCode, phone),
    )
    RecorderSettingsDivider()
    // Same setup as the phone row, except that it also resets consent.
    RecorderSettingsRow(
        icon = R.drawable.ic_settings_shield,
        title = stringResource(R.string.account_bind_email),
        subtitle = user?.optString("emailMasked")?.takeIf(String::isNotBlank) ?: unboundText,
        enabled = enabled,
        onClick = BindEmailResetAction(phoneDraft, emailDraft, manageRoute, emailMode, consent, smsRetryAt, password, phone, smsCode),
    )
    RecorderSettingsDivider()
    RecorderSettingsRow(
        icon = R.drawable.ic_settings_shield,
        title = stringResource(R.string.account_password_title),
        enabled = enabled,
        onClick = { manageRoute.value = "password"; password.value = ""; phone.value = "" },
    )
    RecorderSettingsDivider()
    RecorderSettingsRow(
        icon = R.drawable.ic_settings_account,
        title = stringResource(R.string.account_sessions),
        enabled = enabled,
        onClick = {
            runAction(locked, context, scope, busy, error, focusManager, keyboardController, session, authRoute) {
                // manageRoute is set only after the list is stored, so a failed call or a missing
                // "sessions" array leaves the current screen in place.
                sessions.value = repository.call("/sessions").getJSONArray("sessions").toObjectList { it }
                manageRoute.value = "sessions"
            }
        },
    )
}
