/*
 * Renders a registration form that holds no form data of its own: every field value, the consent
 * flag, the busy and locked flags and the error come in as parameters, and each edit goes back out
 * through a callback, so the caller owns the state. The only local state is the resend countdown,
 * derived from retryAt and ticked once a second by a LaunchedEffect keyed on the same value, plus
 * a per-field password visibility toggle. A single contact field holds either a phone number or an
 * email depending on emailMode, and validContact gates both the send-code and create buttons.
 * RegistrationField wraps OutlinedTextField with the shared styling and a show/hide toggle for
 * secret fields.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Registration screen with one active contact method and validated submission. */
@Composable
fun RegistrationScreen(
    phone: String,
    code: String,
    password: String,
    confirmation: String,
    consent: Boolean,
    retryAt: Long,
    busy: Boolean,
    locked: Boolean,
    error: String,
    onPhone: (String) -> Unit,
    onCode: (String) -> Unit,
    onPassword: (String) -> Unit,
    onConfirmation: (String) -> Unit,
    onConsent: (Boolean) -> Unit,
    onSend: () -> Unit,
    onSubmit: () -> Unit,
    onPolicy: () -> Unit,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    username: String = "",
    onUsername: (String) -> Unit = {},
    emailMode: Boolean = false,
    onMode: (Boolean) -> Unit = {},
) {
    RecorderStatusBar(recorderPale)
    // Inputs and the send button follow this flag, but the login button, the back button and the
    // policy link check only busy, so they stay usable while locked.
    val enabled = !busy && !locked
    // Whole seconds left until a new code may be requested, rounded up.
    var remaining by remember(retryAt) {
        // Adding 999 before dividing rounds up: a retryAt 2500 ms ahead gives (2500+999)/1000 = 3
        // seconds, while a deadline now or in the past is clamped to 0; keying remember on retryAt
        // recomputes the value when a new deadline arrives.
        mutableIntStateOf(((retryAt - System.currentTimeMillis() + 999L) / 1_000L).coerceAtLeast(0L).toInt())
    }
    // A new retryAt cancels the running loop and starts a fresh one, and the loop ends once
    // remaining hits 0; recomputing from the clock each tick rather than decrementing keeps the
    // count from drifting with delay jitter.
    LaunchedEffect(retryAt) {
        while (remaining > 0) {
            delay(1_000)
            remaining = ((retryAt - System.currentTimeMillis() + 999L) / 1_000L).coerceAtLeast(0L).toInt()
        }
    }

    // Children draw in order: the canvas background first, then the scrolling form, then the back
    // button on top.
    Box(Modifier.fillMaxSize().background(recorderPale), contentAlignment = Alignment.TopStart) {
        Canvas(Modifier.fillMaxSize()) { RegistrationScreenBackgroundDraw(this) }
        // imePadding comes before verticalScroll so the scrollable area shrinks above the keyboard
        // and lower fields can scroll into view; the 68 dp top padding keeps the form clear of the
        // back button.
        Column(
            Modifier.fillMaxSize().padding(top = 68.dp).imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(8.dp))
            // On wide screens the form is capped at 440 dp and centred by the outer column.
            Column(Modifier.widthIn(max = 440.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {
                Text(stringResource(R.string.account_registration_heading), color = recorderInk, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.account_contact_choice_hint), color = recorderMuted, fontSize = 14.sp)
                Spacer(Modifier.height(30.dp))
                RegistrationField(username, onUsername, R.string.account_username_only, enabled)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.account_username_rule), color = recorderMuted, fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                // The label and keyboard follow emailMode, while the same phone value and onPhone
                // callback serve both modes.
                RegistrationField(phone, onPhone, if (emailMode) R.string.account_email else R.string.account_phone, enabled, if (emailMode) KeyboardType.Email else KeyboardType.Phone, trailing = {
                    ContactMethodSwitch(emailMode, enabled, onMode)
                })
                Spacer(Modifier.height(14.dp))
                // Input is reduced to digits and cut to six before reaching onCode, for example
                // "12a3456789" becomes "123456", which matches the length-6 check on the create
                // button.
                RegistrationField(code, { v -> onCode(v.filter(Char::isDigit).take(6)) }, if (emailMode) R.string.account_email_code else R.string.account_sms_code, enabled, KeyboardType.Number, trailing = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        VerticalDivider(Modifier.height(20.dp), color = recorderMuted.copy(alpha = .22f))
                        // Sending needs the form enabled, the countdown at zero and a valid
                        // contact for the current mode; while counting down, the label shows the
                        // seconds left, such as "42s".
                        RecorderTextButton(onSend, enabled = enabled && remaining == 0 && validContact(phone, emailMode), contentPadding = PaddingValues(horizontal = 14.dp)) {
                            Text(if (remaining > 0) "${remaining}s" else stringResource(R.string.account_send_code), fontSize = 13.sp)
                        }
                    }
                })
                Spacer(Modifier.height(10.dp))
                Text(stringResource(R.string.account_registration_account_hint), color = recorderMuted, fontSize = 12.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(22.dp))
                RegistrationField(password, onPassword, R.string.account_password, enabled, secret = true)
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.account_password_rule), color = recorderMuted, fontSize = 12.sp)
                Spacer(Modifier.height(14.dp))
                RegistrationField(confirmation, onConfirmation, R.string.account_confirm_password, enabled, secret = true)
                Spacer(Modifier.height(20.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(consent, onConsent, enabled = enabled, colors = CheckboxDefaults.colors(checkedColor = recorderDarkGreen))
                    // The consent text opens the policy through onPolicy and is blocked only while
                    // busy, whereas the checkbox beside it follows enabled.
                    Text(stringResource(R.string.account_consent), color = recorderDarkGreen, fontSize = 13.sp, textDecoration = TextDecoration.Underline, lineHeight = 20.sp, modifier = Modifier.weight(1f).clickable(enabled = !busy, onClickLabel = stringResource(R.string.account_privacy), onClick = onPolicy))
                }
                (if (locked) stringResource(R.string.account_busy_recording) else error).takeIf { it.isNotBlank() }?.let {
                    // The locked message takes precedence over error, and nothing is shown when
                    // the chosen text is blank.
                    Spacer(Modifier.height(10.dp)); Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                Spacer(Modifier.height(20.dp))
                // Create needs consent, a non-blank username, a valid contact, exactly six code
                // digits and non-blank password and confirmation; here the two password fields
                // only need to be non-blank.
                RecorderActionButton(stringResource(R.string.account_registration_create), onSubmit, enabled && consent && username.isNotBlank() && validContact(phone, emailMode) && code.length == 6 && password.isNotBlank() && confirmation.isNotBlank(), busy)
                Spacer(Modifier.height(18.dp))
                RecorderTextButton(onLogin, enabled = !busy, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(stringResource(R.string.account_has_account)) }
            }
            Spacer(Modifier.height(32.dp))
        }
        // Drawn after the column, so it overlays the scrolling content at the top-left corner.
        BackButton(stringResource(R.string.account_back), !busy, Modifier.align(Alignment.TopStart).padding(4.dp), onClick = onBack)
    }
}

@Composable
private fun RegistrationField(
    value: String,
    onChange: (String) -> Unit,
    label: Int,
    enabled: Boolean,
    keyboard: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Each call site keeps its own visibility flag, starting hidden, so the password and
    // confirmation fields toggle independently.
    var shown by remember { mutableStateOf(false) }
    // For secret fields the show/hide toggle takes the trailing slot in place of any trailing
    // content passed in, and the keyboard type becomes Password whatever keyboard says;
    // autocorrect is off for every field.
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), enabled, placeholder = { Text(stringResource(label), fontSize = 15.sp) }, trailingIcon = if (secret) {
        { RecorderIconButton({ shown = !shown }, enabled = enabled) { Text(if (shown) "hide" else "show") } }
    } else trailing, visualTransformation = if (secret && !shown) PasswordVisualTransformation() else VisualTransformation.None, keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = if (secret) KeyboardType.Password else keyboard), singleLine = true, shape = RoundedCornerShape(16.dp), colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = recorderGreen, unfocusedBorderColor = recorderMuted.copy(alpha = .22f), focusedContainerColor = recorderSurface.copy(alpha = .8f), unfocusedContainerColor = recorderSurface.copy(alpha = .8f), focusedPlaceholderColor = recorderMuted, unfocusedPlaceholderColor = recorderMuted))
}
