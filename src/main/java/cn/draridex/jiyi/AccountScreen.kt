/*
 * Builds the account part of the settings UI: a summary card for the stored session's user, and a
 * full account flow that switches between login, registration, recovery and management views by a
 * string route held in Compose state. AccountScreen keeps every form field, the busy flag, the
 * error text, the session and the route as remembered state, and hands them to helper composables
 * and suspend helpers that read and write them. Back presses go through one reset path that clears
 * the form and then either leaves the screen or falls back to manage or login. After each
 * composition the caller is told whether an auth route is showing, and that flag is reset to false
 * when the screen leaves composition. The shared text fields, buttons, reason-code-to-message
 * mapping, policy link and activity restart follow.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Summary card for the settings list. The account row is always shown, and the membership and
 * usage rows are shown only when their callbacks are non-null.
 */
@Composable
fun AccountEntry(
    onOpenStatus: (() -> Unit)? = null,
    onOpenAiUsage: (() -> Unit)? = null,
    onOpenAccount: () -> Unit,
) {
    // Read straight from AccountSession on every composition, with nothing remembered. user is
    // null when there is no session or the session has no "user" object.
    val user = AccountSession.read(LocalContext.current)?.optJSONObject("user")
    Surface(
        color = recorderSurface,
        shape = RoundedCornerShape(16.dp),
    ) {
        Column {
            // The title falls back from a non-blank nickname, to a non-blank username, to the
            // login title. For example, nickname "" with username "amy" gives "amy". Without a
            // user, the subtitle is the guest hint.
            RecorderSettingsRow(
                icon = R.drawable.ic_settings_account,
                title = user?.optString("nickname")?.takeIf { it.isNotBlank() }
                    ?: user?.optString("username")?.takeIf { it.isNotBlank() }
                    ?: stringResource(R.string.account_login_title),
                subtitle = if (user == null) stringResource(R.string.account_guest_hint) else user.optString("username"),
                onClick = onOpenAccount,
            )
            // Each optional row draws its own divider first, so the column never starts with a
            // divider.
            if (onOpenStatus != null) {
                RecorderSettingsDivider()
                RecorderSettingsRow(
                    icon = R.drawable.ic_settings_membership,
                    title = stringResource(R.string.membership_title),
                    onClick = onOpenStatus,
                )
            }
            if (onOpenAiUsage != null) {
                RecorderSettingsDivider()
                RecorderSettingsRow(
                    icon = R.drawable.ic_settings_membership,
                    title = stringResource(R.string.usage_title),
                    subtitle = stringResource(R.string.usage_entry_hint),
                    onClick = onOpenAiUsage,
                )
            }
        }
    }
}

/**
 * backLocked is passed on as locked to every helper and form, and disables input while it is set.
 * loginOnly hides the back button on the login and manage routes.
 */
@Composable
fun AccountScreen(
    backLocked: Boolean,
    loginOnly: Boolean = false,
    onAuthFlowChanged: (Boolean) -> Unit = {},
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val locked = backLocked
    val scope = rememberCoroutineScope()
    val repository = remember { AccountRepository(context.applicationContext) }
    val smsCooldown = remember { VerificationResendCooldown(context.applicationContext) }
    // Read once for the life of this composition. Later sign-in, sign-out or profile changes reach
    // the UI only when a helper writes to session.value.
    val session = remember { mutableStateOf(AccountSession.read(context)) }
    // Starts on login when nothing is stored and on manage otherwise. Every view below is chosen
    // by comparing this string.
    val route = remember { mutableStateOf(if (session.value == null) "login" else "manage") }
    val phone = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirmation = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    // Seeded from the stored user's nickname, or "" when there is none, so the manage view starts
    // with the current value.
    val nickname = remember { mutableStateOf(session.value?.optJSONObject("user")?.optString("nickname").orEmpty()) }
    val consent = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val smsCode = remember { mutableStateOf("") }
    // Time before which a new code can't be requested. 0 means there is no cooldown.
    val smsRetryAt = remember { mutableLongStateOf(0L) }
    val emailMode = remember { mutableStateOf(false) }
    val emailDraft = remember { mutableStateOf(ContactVerificationDraft()) }
    val phoneDraft = remember { mutableStateOf(ContactVerificationDraft()) }
    val sessions = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Holds an armed callback. While it is non-null, the delete confirmation dialog is shown.
    val dangerousAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Runs again whenever the contact value or the phone/email mode changes, and reloads the
    // persisted cooldown for that pair. A countdown therefore survives leaving and reopening the
    // screen.
    LaunchedEffect(phone.value, emailMode.value) {
        smsRetryAt.longValue = smsCooldown.retryAt(phone.value, emailMode.value)
    }
    // Keeps the latest callback, so the Unit-keyed dispose effect below never calls a stale one.
    val currentAuthFlowChanged by rememberUpdatedState(onAuthFlowChanged)
    // Only login, register and recover-phone count as the auth flow. Manage and its sub-routes do
    // not.
    val inAuthFlow = route.value == "login" || route.value == "register" || route.value == "recover-phone"
    SideEffect { currentAuthFlowChanged(inAuthFlow) }
    // On leaving composition the caller is reset to false, so it is not left believing an auth
    // form is still open.
    DisposableEffect(Unit) { onDispose { currentAuthFlowChanged(false) } }
    val openPolicy = {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppRegionConfig.privacyPolicyUrl)))
    }
    // Clears drafts, code, phone, passwords, error, consent, cooldown and mode, but keeps username
    // and nickname. From login or manage it leaves through onBack. From any other route it returns
    // to manage if a session exists, else to login. For example, "password" with a session goes to
    // "manage".
    fun goBack() {
        phoneDraft.value = ContactVerificationDraft()
        emailDraft.value = ContactVerificationDraft()
        smsCode.value = ""
        phone.value = ""
        password.value = ""
        confirmation.value = ""
        error.value = ""
        consent.value = false
        smsRetryAt.longValue = 0
        emailMode.value = false
        if (route.value == "login" || route.value == "manage") onBack()
        else route.value = if (session.value != null) "manage" else "login"
    }
    // Ignored while a request is running, so state is not wiped under an in-flight action.
    BackHandler {
        if (!busy.value) goBack()
    }
    // Local shorthands that bind this screen's remembered state to the top-level helpers of the
    // same names, so each callback passes only what varies.
    fun switchContactMode(useEmail: Boolean) =
        switchContactMode(emailMode, phone, smsCode, smsRetryAt, emailDraft, phoneDraft, error, useEmail)
    fun run(action: suspend () -> Unit) =
        runAction(locked, context, scope, busy, error, session, route, action)
    suspend fun sendContactCode(purpose: String) =
        sendContactCode(smsCooldown, repository, context, phone, emailMode, smsRetryAt, password, purpose)
    // Runs once on first composition. Only a signed-in session triggers a profile load, and it
    // goes through run like any other action.
    LaunchedEffect(Unit) {
        if (session.value != null) run(loadProfile(repository, context, session, nickname))
    }
    // Login and register render their own full screens. The login screen's register and recover
    // callbacks reset every field before switching route, so no input carries across forms.
    if (route.value == "login") LoginScreen(
        username = username.value,
        password = password.value,
        error = error.value,
        busy = busy.value,
        locked = locked,
        showBack = !loginOnly,
        onUsername = { username.value = it; error.value = "" },
        onPassword = { password.value = it; error.value = "" },
        onSubmit = {
            run {
                // Runs inside run, so busy, error, session and route are all available to
                // runAction for this call.
                accountLogin(repository, context, username, password, confirmation, route)
            }
        },
        onRegister = {
            phoneDraft.value = ContactVerificationDraft()
            emailDraft.value = ContactVerificationDraft()
            route.value = "register"; error.value = ""; username.value = ""; phone.value = ""; smsCode.value = ""; smsRetryAt.longValue = 0; emailMode.value = false; consent.value = false; password.value = ""; confirmation.value = "" },
        onRecover = {
            phoneDraft.value = ContactVerificationDraft()
            emailDraft.value = ContactVerificationDraft()
            route.value = "recover-phone"; error.value = ""; password.value = ""; confirmation.value = ""; phone.value = ""; smsCode.value = ""; smsRetryAt.longValue = 0; emailMode.value = false },
        onPolicy = openPolicy,
        onBack = ::goBack,
    ) else if (route.value == "register") RegistrationScreen(
        phone = phone.value,
        code = smsCode.value,
        password = password.value,
        confirmation = confirmation.value,
        consent = consent.value,
        busy = busy.value,
        retryAt = smsRetryAt.longValue,
        locked = locked,
        emailMode = emailMode.value,
        error = error.value,
        onPhone = { phone.value = it; smsCode.value = ""; error.value = "" },
        onCode = { smsCode.value = it; error.value = "" },
        onPassword = { password.value = it; error.value = "" },
        onConfirmation = { confirmation.value = it; error.value = "" },
        onConsent = { consent.value = it; error.value = "" },
        onSend = { run { sendContactCode("register") } },
        onSubmit = {
            when {
                // Checked on the client before any request, consent first and then the password
                // match. With consent given but "abc" against "abd", the mismatch message shows
                // and register is not called.
                !consent.value -> error.value = context.getString(R.string.account_consent)
                password.value != confirmation.value -> error.value = context.getString(R.string.account_password_mismatch)
                else -> run {
                    register(repository, context, username, password, emailMode, phone, smsCode, confirmation, route)
                }
            }
        },
        onPolicy = openPolicy,
        onBack = ::goBack,
        onLogin = ::goBack,
        username = username.value,
        onUsername = { username.value = it; error.value = "" },
        onMode = ::switchContactMode,
    ) else {
        // The remaining routes share this page. The title is picked by route, and any route not
        // listed, "manage" included, gets the manage title. Back stays visible unless loginOnly is
        // set and the route is login or manage.
        RecorderDetailPage(
            title = stringResource(
                when (route.value) {
                    "login" -> R.string.account_login_title
                    "register" -> R.string.account_register_title
                    "recover-phone" -> R.string.account_recovery_title
                    "password" -> R.string.account_password_title
                    "bind-phone" -> R.string.account_bind_phone
                    "bind-email" -> R.string.account_bind_email
                    "sessions" -> R.string.account_sessions
                    "delete" -> R.string.account_delete
                    else -> R.string.account_manage
                },
            ),
            onBack = ::goBack,
            backEnabled = !busy.value,
            showBack = !loginOnly || route.value !in listOf("login", "manage"),
        ) {
            // Shown above whichever view is active, as long as the lock is set.
            if (locked) {
                Text(stringResource(R.string.account_busy_recording), color = recorderMuted)
            }
            // manage shows the account block, the settings rows and the logout and delete buttons;
            // sessions shows the signed-in devices; every other route is the form of
            // AccountScreenColumnContent.
            if (route.value == "manage") {
                // enabled is false while busy or locked, and the same value is given to all three
                // manage blocks.
                val user = session.value?.optJSONObject("user")
                val enabled = !busy.value && !locked
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = recorderSurface) {
                    Column {
                        // AccountScreenColumn returns a function that is called here with this
                        // Column as its receiver.
                        AccountScreenColumn(user, enabled, context, focusManager, keyboardController, nickname, repository, session, locked, scope, busy, error, route)(this)
                    }
                }
                Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = recorderSurface) {
                    Column {
                        AccountSettingsGroup(user, enabled, emailMode, phoneDraft, emailDraft, route, smsRetryAt, password, smsCode, phone, consent, repository, sessions, locked, context, scope, busy, error, focusManager, keyboardController, session, route)
                    }
                }
                AccountActions(enabled, repository, context, route, locked, scope, busy, error, focusManager, keyboardController, session, route)
            } else if (route.value == "sessions") {
                // Only locked disables this list. The revoke-others handler is built by
                // DeleteOtherSessionsClick from the same shared state.
                AccountSessionList(
                    sessions = sessions.value,
                    enabled = !locked,
                    onRevokeOthers = DeleteOtherSessionsClick(repository, context, sessions, locked, scope, busy, error, focusManager, keyboardController, session, route),
                )
            } else Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = recorderSurface) {
                // AccountScreenColumnContent returns a function that is called immediately with no
                // arguments. It renders the form for the current route.
                AccountScreenColumnContent(route.value, locked, emailMode, openPolicy, error, password, phone, smsCode, smsRetryAt, busy, emailDraft, phoneDraft, context, consent, smsCooldown, repository, scope, focusManager, keyboardController, session, route, confirmation, username, route, dangerousAction)()
            }
        }
    }
    // The delete route arms dangerousAction; the account is deleted only once this dialog is
    // confirmed. Cancel or a dismiss drops the armed action.
    dangerousAction.value?.let { action ->
        AccountDeleteConfirmation(
            onConfirm = ClearDangerousActionAndInvoke(action, dangerousAction),
            onDismiss = { dangerousAction.value = null },
        )
    }
    // A blocking spinner appears while busy on every route except login, which instead gets busy
    // through LoginScreen's own parameter. Neither back nor an outside tap can dismiss it, and
    // onDismissRequest does nothing.
    if (busy.value && route.value != "login") {
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        ) {
            // The dialog's only content, drawn in the app's green.
            CircularProgressIndicator(color = recorderGreen)
        }
    }
}

/**
 * A secret AccountTextField with the default IME action and keyboard actions.
 */
@Composable
internal fun PasswordField(value: String, onValueChange: (String) -> Unit, label: Int) {
    AccountTextField(value, onValueChange, label, secret = true)
}

/**
 * Single-line text field styled for the account forms. Callers that move focus or submit pass
 * imeAction and keyboardActions.
 */
@Composable
internal fun AccountTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
    secret: Boolean = false,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Resolved once, then used as both the visible placeholder and the accessibility description,
    // since the field has no label.
    val hint = stringResource(label)
    // Autocorrect is off for every field. secret switches both the dot masking and the password
    // keyboard type.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text,
            imeAction = imeAction,
        ),
        keyboardActions = keyboardActions,
        modifier = Modifier
            .fillMaxWidth()
            .semantics { contentDescription = hint },
        placeholder = { Text(hint) },
            shape = RoundedCornerShape(28.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = recorderInk,
                unfocusedTextColor = recorderInk,
                focusedBorderColor = recorderGreen.copy(alpha = 0.5f),
            unfocusedBorderColor = recorderDarkGreen.copy(alpha = 0.18f),
            cursorColor = recorderDarkGreen,
            focusedContainerColor = recorderPale,
            unfocusedContainerColor = recorderPale,
            focusedPlaceholderColor = recorderMuted.copy(alpha = 0.65f),
            unfocusedPlaceholderColor = recorderMuted.copy(alpha = 0.65f),
        ),
        singleLine = true,
    )
}

/**
 * Resolves textRes and forwards it to RecorderActionButton. danger selects that button's danger
 * style.
 */
@Composable
internal fun AccountButton(textRes: Int, enabled: Boolean, danger: Boolean = false, onClick: () -> Unit) {
    RecorderActionButton(
        text = stringResource(textRes),
        onClick = onClick,
        enabled = enabled,
        danger = danger,
    )
}

/**
 * Maps server reason codes to message resources. Unavailable and send-failed codes share one
 * message per channel, and any unknown or empty code falls to account_unavailable. For example,
 * "SMS_SEND_FAILED" gives account_sms_unavailable.
 */
fun accountError(reason: String): Int = when (reason) {
    "USERNAME_RULE" -> R.string.account_username_rule
    "NICKNAME_RULE" -> R.string.account_nickname_rule
    "PASSWORD_RULE" -> R.string.account_password_rule
    "PRIVACY_REQUIRED" -> R.string.account_consent
    "USERNAME_TAKEN" -> R.string.account_taken
    "INVALID_CREDENTIALS" -> R.string.account_invalid
    "RECOVERY_INVALID" -> R.string.account_recovery_invalid
    "PHONE_RULE" -> R.string.account_phone_rule
    "PHONE_TAKEN" -> R.string.account_phone_taken
    "EMAIL_RULE" -> R.string.account_email_rule
    "EMAIL_TAKEN" -> R.string.account_email_taken
    "EMAIL_CODE_INVALID" -> R.string.account_email_invalid
    "SMS_CODE_INVALID" -> R.string.account_sms_invalid
    "SMS_RATE_LIMIT" -> R.string.account_sms_rate_limit
    "EMAIL_RATE_LIMIT" -> R.string.account_email_rate_limit
    "RATE_LIMIT" -> R.string.account_rate_limit
    "SMS_UNAVAILABLE", "SMS_SEND_FAILED" -> R.string.account_sms_unavailable
    "EMAIL_UNAVAILABLE", "EMAIL_SEND_FAILED" -> R.string.account_email_unavailable
    "ACCOUNT_BUSY" -> R.string.account_busy_recording
    "SESSION_EXPIRED" -> R.string.account_expired
    else -> R.string.account_unavailable
}

/**
 * Secondary-style button that fires the same ACTION_VIEW intent on the privacy policy URL as
 * AccountScreen's openPolicy.
 */
@Composable
fun PrivacyPolicyEntry() {
    val context = LocalContext.current
    RecorderActionButton(
        text = stringResource(R.string.account_privacy),
        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppRegionConfig.privacyPolicyUrl))) },
        secondary = true,
    )
}

/**
 * Does nothing unless the context is a ComponentActivity.
 */
internal fun switchIdentity(context: Context) {
    val activity = context as? ComponentActivity ?: return
    // recreate() would keep the ViewModelStore, so clearing it first makes the new activity
    // instance build fresh ViewModels.
    activity.viewModelStore.clear()
    activity.recreate()
}
