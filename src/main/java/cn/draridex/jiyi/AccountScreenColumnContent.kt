/*
 * Renders the account screen form for the current route by filling a Compose column with fields,
 * hints and buttons. It reads and writes shared MutableState holders owned by the caller. The
 * button and verification handlers come from factory functions such as verifyAction, deleteAction
 * and bindSaveAction, which receive those same holders. Recomposition after a state write redraws
 * the column, so the error text, enabled flags and email-or-phone hints follow the latest values.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Implements the composable lambda type, so an instance can be passed wherever a content slot is
 * expected. All inputs arrive through the constructor rather than as call parameters.
 */
internal class AccountScreenColumnContent(
    private val route: String,
    private val locked: Boolean,
    private val emailMode: MutableState<Boolean>,
    private val openPolicy: () -> Unit,
    private val error: MutableState<String>,
    private val password: MutableState<String>,
    private val phone: MutableState<String>,
    private val smsCode: MutableState<String>,
    private val smsRetryAt: MutableLongState,
    private val busy: MutableState<Boolean>,
    private val emailDraft: MutableState<ContactVerificationDraft>,
    private val phoneDraft: MutableState<ContactVerificationDraft>,
    private val context: Context,
    private val consent: MutableState<Boolean>,
    private val resendCooldown: VerificationResendCooldown,
    private val repository: AccountRepository,
    private val scope: CoroutineScope,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val session: MutableState<JSONObject?>,
    private val authRoute: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val username: MutableState<String>,
    private val manageRoute: MutableState<String>,
    private val dangerousAction: MutableState<(() -> Unit)?>
) : (@Composable () -> Unit) {
    /**
     * Every part of the column is chosen by comparing route with fixed strings. An unknown route
     * therefore shows only the error line, when there is one.
     */
    @Composable
    override fun invoke() {
        // Local aliases for the holders the body reads most often. Their .value reads inside this
        // composable are what schedule recomposition when the values change.
        val self = this@AccountScreenColumnContent
        val error = self.error
        val password = self.password
        val phone = self.phone
        val smsCode = self.smsCode
        val smsRetryAt = self.smsRetryAt
        val busy = self.busy

        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The error line sits above every route's fields, so a failure message from any action
            // appears first. A blank string hides it.
            if (error.value.isNotBlank()) {
                Text(
                    error.value,
                    color = MaterialTheme.colorScheme.error
                )
            }
            // Phone verification is shared by the recovery and binding routes
            if (self.route in listOf("recover-phone", "bind-phone", "bind-email")) {
                // The binding routes ask for the current password next to the verification fields.
                // Recovery asks for a new password later, in its own branch.
                if (self.route in listOf("bind-phone", "bind-email")) {
                    PasswordField(
                        password.value,
                        onValueChange = { password.value = it },
                        label = R.string.account_password
                    )
                }
                // Editing the phone goes through phoneUpdater, which also receives smsCode. A send
                // handler exists only for recover-phone; the binding routes pass null. Field input
                // is disabled while a request is busy or the screen is locked.
                PhoneVerificationFields(
                    phone = phone.value,
                    onPhoneChange = PhoneFieldChange(phone, smsCode),
                    code = smsCode.value,
                    onCodeChange = { smsCode.value = it },
                    retryAt = smsRetryAt.longValue,
                    enabled = !busy.value && !self.locked,
                    sendEnabled = emailMode.value,
                    onSend = when (self.route) {
                        "recover-phone" ->
                            ContactModeToggle(emailMode, phone, smsCode, smsRetryAt, emailDraft, phoneDraft, error)
                        else -> null
                    },
                    onVerify = VerificationCodeSendAction(
                        route,
                        context,
                        consent,
                        error,
                        resendCooldown,
                        repository,
                        phone,
                        emailMode,
                        smsRetryAt,
                        password,
                        locked,
                        scope,
                        busy,
                        focusManager,
                        keyboardController,
                        session,
                        authRoute
                    )
                )
            }
            // Route-specific controls come after the shared verification block. On recover-phone,
            // bind-phone and bind-email they therefore sit below the phone fields.
            when (route) {
                "delete" -> {
                    // The warning comes before the password field, so it is read before the
                    // confirm button becomes reachable.
                    Text(
                        stringResource(R.string.account_delete_warning),
                        color = recorderMuted,
                        lineHeight = 24.sp
                    )
                    PasswordField(
                        password.value,
                        onValueChange = { password.value = it },
                        label = R.string.account_password
                    )
                    // The button stays disabled until the password is non-empty. dangerousAction
                    // is handed to deleteAction together with the other holders, so deletion can
                    // go through the caller's pending-action state.
                    AccountButton(
                        R.string.account_delete_confirm,
                        enabled = !locked && password.value.isNotEmpty(),
                        danger = true,
                        onClick = AccountDeletionConfirmAction(repository, context, password, authRoute, locked, scope, busy, error, focusManager, keyboardController, session, dangerousAction)
                    )
                }

                "recover-phone" -> {
                    // Recovery reuses password for the new password and confirmation for its
                    // repeat. Both values go to recoverSaveAction along with the verified phone
                    // and the code.
                    Text(
                        stringResource(R.string.account_recover_contact_hint),
                        color = recorderMuted
                    )
                    PasswordField(
                        password.value,
                        onValueChange = { password.value = it },
                        label = R.string.account_new_password
                    )
                    PasswordField(
                        confirmation.value,
                        onValueChange = { confirmation.value = it },
                        label = R.string.account_confirm_password
                    )
                    // Only locked gates this button. Checks on empty or mismatched input are left
                    // to recoverSaveAction, which reports through error.
                    AccountButton(
                        R.string.account_save,
                        enabled = !locked,
                        onClick = PasswordResetAction(context, password, confirmation, error, repository, emailMode, phone, smsCode, username, session, phoneDraft, emailDraft, authRoute, locked, scope, busy, focusManager, keyboardController)
                    )
                }

                "password" -> {
                    // On this route, password holds the old password and confirmation holds the
                    // new one, despite the holder's name. passwordSaveAction receives both in that
                    // role.
                    PasswordField(
                        password.value,
                        onValueChange = { password.value = it },
                        label = R.string.account_old_password
                    )
                    PasswordField(
                        confirmation.value,
                        onValueChange = { confirmation.value = it },
                        label = R.string.account_new_password
                    )
                    // Shows the password rule and the note about being logged out before saving.
                    // No rule is enforced here.
                    Text(
                        stringResource(R.string.account_password_rule),
                        color = recorderMuted,
                        fontSize = 12.sp
                    )
                    Text(
                        stringResource(R.string.account_password_logout),
                        color = recorderMuted
                    )
                    // As with recovery, the button is gated only by locked, and validation happens
                    // inside passwordSaveAction.
                    AccountButton(
                        R.string.account_save,
                        enabled = !locked,
                        onClick = passwordSaveAction(repository, context, password, confirmation, authRoute, locked, scope, busy, error, focusManager, keyboardController, session)
                    )
                }

                "bind-email", "bind-phone" -> {
                    if (route == "bind-email") {
                        // The consent checkbox is shown only on bind-email. It is disabled
                        // together with the other inputs while busy or locked.
                        AccountConsent(
                            consent.value,
                            enabled = !busy.value && !locked,
                            onCheckedChange = { consent.value = it },
                            onPolicyClick = openPolicy
                        )
                    }
                    // The hint follows emailMode rather than the route. The same holder drives the
                    // send flag passed to the phone fields above.
                    Text(
                        stringResource(
                            if (emailMode.value) R.string.account_email_bind_hint else R.string.account_phone_bind_hint
                        ),
                        color = recorderMuted
                    )
                    // When emailMode is true, saving needs consent. For example, emailMode true
                    // with consent false disables the button, while emailMode false enables it
                    // whenever the screen is not locked.
                    AccountButton(
                        R.string.account_save,
                        enabled = !locked && (!emailMode.value || consent.value),
                        onClick = AccountSubmitAction(repository, context, emailMode, phone, smsCode, password, session, manageRoute, locked, scope, busy, error, focusManager, keyboardController, authRoute)
                    )
                }
            }
        }
    }
}
