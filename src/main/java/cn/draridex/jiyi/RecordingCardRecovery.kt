/*
 * Turns recording-card state into what the user sees and can do about it. CardErrorEffect derives
 * a summary string from the model state, picks a matching recovery action and hands both to
 * RecorderErrorEffect. CardStatusPanel shows an OTA banner, an inline unbind check, or one-shot
 * toasts, then clears the shown message on the model. The two confirmation helpers map a localized
 * action title to a confirm string, then map that string to a button role, so they must change
 * together.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun CardErrorEffect(model: RecordingCardModel) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val summary = cardErrorSummary(context, state)
    // Both actions are built through rememberCardPermission with model::error, not called on the
    // model directly, and are shared by several branches below.
    val reconnect = rememberCardPermission(model::retryConnection, model::error)
    val scan = rememberCardPermission(model::scan, model::error)
    // Pairs a button label resource with its action. Any summary not listed gives null, which
    // leaves an empty label and no action.
    val recovery =
        when (summary) {
            R.string.card_permission_denied,
            R.string.card_location_permission_denied -> {
                R.string.ux_open_permissions to { openAppPermissions(context) }
            }
            R.string.card_location_required ->
                R.string.card_open_location to { openLocationSettings(context) }
            R.string.card_scan_failed -> R.string.card_scan to scan
            R.string.card_bluetooth_connection_problem,
            R.string.card_connect_timeout,
            R.string.card_connection_lost ->
                R.string.card_reconnect to reconnect
            // With Bluetooth off, the retry button reconnects when the model still has a
            // reconnectable device and scans otherwise.
            R.string.card_bluetooth_off ->
                R.string.recording_retry to
                    if (model.hasReconnectableDevice()) reconnect else scan
            else -> null
        }
    RecorderErrorEffect(
        owner = "recording-card",
        message = state.error,
        summary = stringResource(summary),
        onConsumed = model::clearError,
        actionLabel = recovery?.let { stringResource(it.first) }.orEmpty(),
        action = recovery?.second,
        titleRes = R.string.card_title,
    )
    // Clears the error when this effect leaves composition or the model changes, so an old error
    // is not shown again later.
    DisposableEffect(model) { onDispose(model::clearError) }
}

@Composable
internal fun CardStatusPanel(
    state: CardUiState,
    model: RecordingCardModel,
    showMessage: Boolean = true,
    onOpenOta: (() -> Unit)? = null,
) {
    val verifyUnbind = rememberCardPermission(model::verifyUnbind, model::error)
    // The banner appears only at stage "ready". It is a tappable row when onOpenOta is given and
    // plain text otherwise.
    if (state.ota.stage == "ready") {
        val otaMessage = stringResource(R.string.card_ota_available) + " · " + state.ota.version
        if (onOpenOta != null) {
            Surface(
                onClick = onOpenOta,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(14.dp),
                color = recorderSoftGreen,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        otaMessage,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = recorderDarkGreen,
                    )
                    Icon(painterResource(R.drawable.ic_settings_chevron), null, tint = recorderDarkGreen)
                }
            }
        } else {
            Text(otaMessage, style = MaterialTheme.typography.bodySmall, color = recorderDarkGreen)
        }
    }
    // A messageRes of 0 means no resource id, so the raw state.message is used instead.
    val message = state.messageRes.takeIf { it != 0 }?.let { stringResource(it) } ?: state.message
    // While an unbind is pending, the message is shown inline and is never cleared here. The
    // verify button works only when the state is idle.
    if (showMessage && state.unbindPending) {
        RecorderSettingsGroup(stringResource(R.string.ux_verify_unbind)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(message.ifBlank { stringResource(R.string.ux_unbind_unconfirmed) }, color = recorderMuted)
                RecorderActionButton(stringResource(R.string.ux_verify_unbind), verifyUnbind, enabled = state.idle)
            }
        }
    } else if (showMessage) {
        // Keyed on the message text, so each distinct message is handled once. A binding conflict
        // shows no toast but is still cleared. A failed unbind opens a failure dialog instead of a
        // toast.
        LaunchedEffect(message) {
            if (message.isNotBlank()) {
                if (state.messageRes != R.string.ux_binding_conflict) {
                    if (state.messageRes == R.string.ux_unbind_failed) RecorderFailure("card-unbind", "", message, titleRes = R.string.card_title).let(RecorderFeedback::show)
                    else TopToast.show(message)
                }
                model.clearMessage()
            }
        }
    }
}

/**
 * Matches by comparing against localized strings, so the title must come from these same
 * resources. For example, the card_stop text gives ux_card_stop_confirm, and any unmatched title
 * falls through to the delete confirmation.
 */
internal fun cardConfirmationResource(context: Context, title: String): Int = when (title) {
    context.getString(R.string.card_device_unbind) -> R.string.card_device_unbind_confirm
    context.getString(R.string.ux_forget_device) -> R.string.ux_forget_confirm
    context.getString(R.string.card_unbind) -> R.string.ux_unbind_confirm
    context.getString(R.string.card_stop) -> R.string.ux_card_stop_confirm
    context.getString(R.string.card_format_device) -> R.string.ux_card_format_confirm
    context.getString(R.string.card_factory_reset) -> R.string.ux_card_reset_confirm
    context.getString(R.string.card_bind), context.getString(R.string.card_replace_binding) -> R.string.ux_card_bind_confirm
    else -> R.string.ux_card_delete_confirm
}

/**
 * The role follows the chosen resource. For example, card_stop gives ux_card_stop_confirm, which
 * reaches the else branch as PRIMARY. card_bind gives WARNING, and an unmatched title gives the
 * delete confirmation and so DANGER.
 */
internal fun cardConfirmationRole(context: Context, title: String): RecorderActionRole = when (
    cardConfirmationResource(
        context,
        title,
    )
) {
    R.string.card_device_unbind_confirm,
    R.string.ux_unbind_confirm,
    R.string.ux_forget_confirm,
    R.string.ux_card_format_confirm,
    R.string.ux_card_reset_confirm,
    R.string.ux_card_delete_confirm,
    -> RecorderActionRole.DANGER
    R.string.ux_card_bind_confirm -> RecorderActionRole.WARNING
    else -> RecorderActionRole.PRIMARY
}
