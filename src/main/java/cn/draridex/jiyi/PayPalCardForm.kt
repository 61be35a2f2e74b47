/*
 * Collects a payment card in two Compose steps (card number, expiry and security code, then
 * cardholder name and billing country) and hands the result to a submit callback. All field values
 * live in remembered state inside PayPalCardForm, and every recomposition re-runs cardInputIssue
 * on them to decide the hint text and whether the bottom button is enabled. The same button first
 * switches to the billing step and then builds an EnteredCard, clears the sensitive fields and
 * calls onSubmit. PayPalCardContent wraps the form for the activity, sending system back to the
 * activity while the page's back button closes it.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

/** Two-step card form (card details, then billing details) on the recorder's detail page. */
@Composable
fun PayPalCardForm(
    amount: String,
    sandbox: Boolean,
    busy: Boolean,
    message: String,
    onBack: () -> Unit,
    onSubmit: (EnteredCard) -> Unit,
    ready: Boolean = true
) {
    // Each field is remembered, so it keeps its value when the form switches between the card step
    // and the billing step.
    var number by remember { mutableStateOf("") }
    var expiryInput by remember { mutableStateOf("") }
    var cvv by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var country by remember { mutableStateOf("") }
    var showNumber by remember { mutableStateOf(false) }
    var inBilling by remember { mutableStateOf(false) }
    // Copied from the number when the card step is left; the billing step shows only these digits,
    // never the full number.
    var lastFour by remember { mutableStateOf("") }
    var securityDetails by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    // Validation uses the formatted expiry, while the text field keeps only the raw digits in
    // expiryInput.
    val expiry = formattedCardExpiry(expiryInput)
    val issue = cardInputIssue(number, expiry, cvv, country)
    val valid = issue == null
    // The card step can finish with the country still missing, because the country is entered on
    // the billing step; any other issue blocks it.
    val cardComplete = issue == null || issue == CardInputIssue.COUNTRY
    val expiryFormat = stringResource(R.string.paypal_card_expiry_format)
    val expiryTransformation = remember(expiryFormat, recorderMuted) {
        CardExpiryVisualTransformation(expiryFormat, recorderMuted)
    }
    // The first matching branch wins, so a not-ready state hides every field error. A missing
    // country is reported only on the billing step, so it does not show while the user is still
    // entering card data.
    val explanation = when {
        !ready && !busy -> R.string.paypal_card_not_ready
        issue == null -> null
        issue == CardInputIssue.NUMBER -> R.string.paypal_card_number_invalid
        issue == CardInputIssue.EXPIRY -> R.string.paypal_card_expiry_invalid
        issue == CardInputIssue.SECURITY_CODE -> R.string.paypal_card_cvv_invalid
        inBilling -> R.string.paypal_card_country_required
        else -> null
    }
    // Clearing focus first stops the billing text field from keeping focus, and the keyboard,
    // after the step switches back.
    val editCard = {
        focusManager.clearFocus()
        inBilling = false
    }
    // The page's back button goes back one step on the billing step and leaves the form only from
    // the card step.
    val back: () -> Unit = { if (inBilling) editCard() else onBack() }
    // Only active on the billing step and while idle. On the card step, or while busy, system back
    // falls through to the outer handler.
    BackHandler(enabled = inBilling && !busy) { editCard() }
    // A reported error while the card data is incomplete sends the user back to the card step.
    LaunchedEffect(busy, message) { if (!busy && message.isNotBlank() && !cardComplete) inBilling = false }
    RecorderDetailPage(
        stringResource(R.string.paypal_card_title),
        back,
        !busy,
        content = {
            Text(amount, style = MaterialTheme.typography.headlineLarge)
            if (sandbox) Text(stringResource(R.string.paypal_sandbox), color = recorderDarkGreen)
            if (!inBilling) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.paypal_card_information), fontWeight = FontWeight.Bold)
                    // Input is reduced to digits and cut to 19, so pasted spaces or dashes are
                    // dropped. The number is masked unless showNumber is on.
                    OutlinedTextField(
                        value = number,
                        onValueChange = { number = cardDigits(it).take(19) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(stringResource(R.string.paypal_card_number)) },
                        visualTransformation = if (showNumber) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                    // The whole row is the toggle target with a checkbox role, so tapping the
                    // label also flips the visibility.
                    Row(
                        Modifier.fillMaxWidth().toggleable(
                            value = showNumber,
                            enabled = !busy,
                            role = Role.Checkbox,
                            onValueChange = { showNumber = it }
                        ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Passing a null onCheckedChange leaves click handling to the row's
                        // toggleable and avoids two handlers for one tap.
                        Checkbox(checked = showNumber, onCheckedChange = null, enabled = !busy)
                        Text(stringResource(R.string.paypal_show_number))
                    }
                    // The direction is forced to left-to-right so the expiry digits and separator
                    // keep their order in right-to-left locales.
                    OutlinedTextField(
                        value = expiryInput,
                        onValueChange = { expiryInput = expiryDigits(it) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        textStyle = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr),
                        label = { Text(stringResource(R.string.paypal_card_expiry)) },
                        visualTransformation = expiryTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    // Limited to three digits, so a four-digit code cannot be entered.
                    OutlinedTextField(
                        value = cvv,
                        onValueChange = { cvv = cardDigits(it).take(3) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(stringResource(R.string.paypal_card_security_code)) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true
                    )
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.paypal_card_information), fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        RecorderTextButton(editCard, enabled = !busy) {
                            Text(stringResource(R.string.common_edit))
                        }
                    }
                    // Shows the saved last four digits, for example 4242 for a 16-digit number
                    // ending in 4242, instead of the number itself.
                    Text(stringResource(R.string.paypal_card_summary, lastFour), color = recorderMuted)
                    Text(stringResource(R.string.paypal_billing_information), fontWeight = FontWeight.Bold)
                    // The name is cut to 100 characters while typing and trimmed only when the
                    // card is submitted.
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(100) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                        label = { Text(stringResource(R.string.paypal_card_cardholder_name)) },
                        singleLine = true
                    )
                    // The picker is disabled while busy, like the other inputs.
                    PayPalBillingCountryPicker(country, !busy) { country = it }
                    Text(stringResource(R.string.paypal_card_country_hint), color = recorderMuted)
                }
            }
            Text(stringResource(R.string.paypal_security_summary), color = recorderMuted)
            RecorderTextButton({ securityDetails = !securityDetails }) {
                Text(stringResource(R.string.recorder_show_detail))
            }
            if (securityDetails) Text(stringResource(R.string.paypal_card_notice), color = recorderMuted)
            if (message.isNotBlank()) Text(message, color = recorderMuted)
        },
        bottomBar = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Always laid out with two lines so the button does not jump when the hint changes.
                Text(
                    if (!busy && explanation != null) stringResource(explanation) else "",
                    color = recorderMuted,
                    minLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
                // While on the card step the button is enabled once cardComplete holds. On the
                // billing step it needs every check to pass, including the country.
                RecorderActionButton(
                    when {
                        busy -> stringResource(R.string.paypal_authenticating)
                        !inBilling -> stringResource(R.string.paypal_continue_billing)
                        else -> stringResource(R.string.membership_pay_amount, amount)
                    },
                    {
                        focusManager.clearFocus()
                        if (!inBilling) {
                            // Collapsing the visible number here means it is masked again if the
                            // user returns with Edit.
                            lastFour = number.takeLast(4)
                            showNumber = false
                            inBilling = true
                        } else {
                            // Expiry is the formatted value, not the raw digits the field holds.
                            val card = EnteredCard(number.filter(Char::isDigit), expiry, cvv, name.trim(), country)
                            // The number and security code are wiped before submitting. This makes
                            // cardComplete false, so a later error message triggers the
                            // LaunchedEffect and sends the user back to the card step to re-enter
                            // them.
                            number = ""; cvv = ""
                            onSubmit(card)
                        }
                    },
                    enabled = !busy && ready && if (inBilling) valid else cardComplete
                )
            }
        }
    )
}

/**
 * The card screen of PayPalCardActivity: the two-step card form, with system back routed to
 * onBack, which the activity ignores while busy. The page's own back button closes the screen.
 */
@Composable
internal fun PayPalCardContent(
    busy: Boolean,
    message: String,
    amount: String,
    sandbox: Boolean,
    onBack: () -> Unit,
    onClose: () -> Unit,
    onApprove: (EnteredCard) -> Unit,
) {
    // Registered before the form's own handler, so the form's billing-step back still wins while
    // it is enabled.
    BackHandler(onBack = onBack)
    // The page's back button closes the screen through onClose, and ready keeps its default of
    // true.
    PayPalCardForm(
        amount = amount,
        sandbox = sandbox,
        busy = busy,
        message = message,
        onBack = onClose,
        onSubmit = onApprove,
    )
}
