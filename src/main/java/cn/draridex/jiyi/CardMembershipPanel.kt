/*
 * Shows the card-membership part of recorder settings. CardMembershipPanel reads the membership
 * controller's state flow and keeps it only if its identity matches the current binding. It passes
 * that state to CardMembershipContent along with the sign-in, connection and check-eligibility
 * flags. A failure code becomes a localized message for RecorderErrorEffect, which clears it
 * through dismissFailure. A check result raises a toast once per revision.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import java.text.DateFormat
import java.util.Date

@Composable
fun CardMembershipPanel(state: CardUiState, model: RecordingCardModel) {
    val binding = model.membership
    val collected = binding.controller.state.collectAsState().value
    // State collected for a different identity is swapped for an empty CardMembershipUi, so
    // results from another identity are never shown.
    val membership = collected.takeIf { it.identity == binding.identity() } ?: CardMembershipUi()
    CardMembershipContent(membership, binding.signedIn(), state.connected && state.device != null, canCheckCardMembership(state), binding::check)
    // "SN_INVALID" has its own string, and any other non-blank code goes through accountError. A
    // null or blank failure leaves the message empty.
    val context = LocalContext.current; val message = membership.failure?.takeIf(String::isNotBlank)?.let {
        context.getString(if (it == "SN_INVALID") R.string.card_membership_invalid_sn else accountError(it)) }.orEmpty()
    RecorderErrorEffect("card-membership", message, message, binding.controller::dismissFailure)
    // Remembers the last revision a toast was shown for, so each check result is announced only once.
    val announcedRevision = rememberSaveable(membership.identity) { mutableIntStateOf(membership.revision) }
    // Example: the saved revision is 3 and a result arrives at revision 4, so the toast shows and
    // 4 is saved. Running again at revision 4 shows nothing. The saved value is keyed by identity,
    // so after a switch it starts at the current revision and an existing result is not announced
    // again.
    LaunchedEffect(membership.result, membership.revision) { if (membership.result != null && membership.revision > announcedRevision.intValue) { announcedRevision.intValue = membership.revision; TopToast.show(context.getString(R.string.card_membership_checked)) } }
}
@Composable
fun CardMembershipContent(ui: CardMembershipUi, signedIn: Boolean, connected: Boolean, canCheck: Boolean, onCheck: () -> Unit) { RecorderSettingsGroup(stringResource(R.string.card_identity)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // The connection message takes priority over the sign-in message. Serial, unknown state and
    // progress appear only when both flags hold.
    if (!connected) Text(stringResource(R.string.card_membership_connect), color = recorderMuted) else if (!signedIn) Text(stringResource(R.string.card_membership_login), color = recorderMuted) else {
        if (!ui.serial.isNullOrBlank()) Text(stringResource(R.string.card_device_serial, ui.serial))
        if (ui.result == null) Text(stringResource(R.string.card_state_unknown), color = recorderMuted)
        if (ui.busy) LinearProgressIndicator(Modifier.fillMaxWidth()) }
    // The button is enabled only when all three flags are true and no check is in progress.
    RecorderOutlinedButton(onCheck, Modifier.fillMaxWidth(), enabled = signedIn && connected && canCheck && !ui.busy) { Text(stringResource(R.string.card_membership_check)) }
    // This hint appears only when canCheck is the only reason the button is disabled.
    if (signedIn && connected && !canCheck && !ui.busy) Text(stringResource(R.string.card_membership_busy_hint), color = recorderMuted, style = MaterialTheme.typography.bodySmall) } }
    // A stored result is hidden once the device disconnects or the user signs out.
    val result = if (connected && signedIn) {
        ui.result
    } else {
        null
    }
    result?.let { membership -> RecorderSettingsGroup(stringResource(R.string.card_membership_rules)) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Any plan value other than "plus" is labelled Pro.
        Text(membership.policy?.let { stringResource(R.string.card_membership_rule, it.model, if (it.plan == "plus") "Plus" else "Pro", it.days) } ?: stringResource(R.string.card_membership_no_rule))
        Text(stringResource(R.string.card_membership_activation, membershipStateText(membership.activation)))
        Text(stringResource(R.string.card_membership_gift, membershipStateText(membership.gift)))
        if (membership.gift == "conflict") Text(stringResource(R.string.card_membership_conflict), color = recorderMuted) } }
        // The records group appears only if at least one timestamp is present. Missing timestamps
        // show as a dash.
        if (membership.activatedAt != null || membership.claimedAt != null || membership.expiresAt != null) RecorderSettingsGroup(stringResource(R.string.card_membership_records)) {
            Text(stringResource(R.string.card_membership_record, membershipDate(membership.activatedAt), membershipDate(membership.claimedAt), membershipDate(membership.expiresAt)), Modifier.padding(16.dp), color = recorderMuted) } }
}
/**
 * Any unrecognised state string falls back to the unavailable text.
 */
@Composable private fun membershipStateText(value: String) = stringResource(when (value) { "unclaimed" -> R.string.card_membership_unclaimed; "active" -> R.string.card_membership_active; "unverified" -> R.string.card_membership_unverified; "claimed" -> R.string.card_membership_claimed; else -> R.string.card_membership_unavailable })
/**
 * The value is treated as epoch milliseconds and formatted in the default locale, with a medium
 * date and a short time.
 */
private fun membershipDate(value: Long?): String = value?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) } ?: "—"
