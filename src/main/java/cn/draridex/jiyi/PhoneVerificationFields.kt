/*
 * The contact-and-code fields of the account's recovery and binding routes, and the consent line
 * of email binding. They follow the registration form: one field holds the phone number or the
 * email address, the code field keeps six digits, and a code can be sent again only when the
 * countdown is over and the contact is valid for the mode.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * sendEnabled is the contact mode: true when the code goes to an email address. onSend, where
 * given, switches between phone and email; the binding routes pass null and keep the mode their
 * route set. onVerify sends the code.
 */
@Composable
internal fun PhoneVerificationFields(
    phone: String,
    onPhoneChange: (String) -> Unit,
    code: String,
    onCodeChange: (String) -> Unit,
    retryAt: Long,
    enabled: Boolean,
    sendEnabled: Boolean,
    onSend: ((Boolean) -> Unit)?,
    onVerify: () -> Unit,
) {
    // Whole seconds left until a new code may be requested, rounded up, recomputed from the clock
    // on every tick as the registration form does.
    var remaining by remember(retryAt) {
        mutableIntStateOf(((retryAt - System.currentTimeMillis() + 999L) / 1_000L).coerceAtLeast(0L).toInt())
    }
    LaunchedEffect(retryAt) {
        while (remaining > 0) {
            delay(1_000)
            remaining = ((retryAt - System.currentTimeMillis() + 999L) / 1_000L).coerceAtLeast(0L).toInt()
        }
    }
    OutlinedTextField(
        value = phone,
        onValueChange = onPhoneChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = { Text(stringResource(if (sendEnabled) R.string.account_email else R.string.account_phone)) },
        trailingIcon = onSend?.let { onMode -> { ContactMethodSwitch(sendEnabled, enabled, onMode) } },
        keyboardOptions = KeyboardOptions(
            autoCorrectEnabled = false,
            keyboardType = if (sendEnabled) KeyboardType.Email else KeyboardType.Phone,
        ),
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
    )
    OutlinedTextField(
        value = code,
        onValueChange = { value -> onCodeChange(value.filter(Char::isDigit).take(6)) },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        placeholder = { Text(stringResource(if (sendEnabled) R.string.account_email_code else R.string.account_sms_code)) },
        trailingIcon = {
            RecorderTextButton(
                onVerify,
                enabled = enabled && remaining == 0 && validContact(phone, sendEnabled),
                contentPadding = PaddingValues(horizontal = 14.dp),
            ) {
                Text(if (remaining > 0) "${remaining}s" else stringResource(R.string.account_send_code), fontSize = 13.sp)
            }
        },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Number),
        singleLine = true,
        shape = RoundedCornerShape(28.dp),
    )
}

/**
 * The consent checkbox with the privacy policy link. Tapping the text opens the policy and does
 * not toggle consent.
 */
@Composable
internal fun AccountConsent(
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onPolicyClick: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, onCheckedChange, enabled = enabled, colors = CheckboxDefaults.colors(checkedColor = recorderDarkGreen))
        Text(
            stringResource(R.string.account_consent),
            color = recorderDarkGreen,
            fontSize = 13.sp,
            textDecoration = TextDecoration.Underline,
            lineHeight = 20.sp,
            modifier = Modifier
                .weight(1f)
                .clickable(onClickLabel = stringResource(R.string.account_privacy), onClick = onPolicyClick),
        )
    }
}
