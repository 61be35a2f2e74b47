/*
 * Queues recorder error messages and shows the first one as an alert dialog. Screens call
 * RecorderErrorEffect, which publishes a RecorderFailure keyed by owner whenever its inputs
 * change. It withdraws that failure when the message turns blank or the caller leaves composition.
 * RecorderFeedbackHost reads RecorderFeedback.failures and renders only the head entry.
 * RecorderHelpDialog is a separate one-button notice.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

@Composable

internal fun RecorderErrorEffect(
    owner: String,
    message: String,
    summary: String,
    onConsumed: () -> Unit,
    actionLabel: String = "",
    action: (() -> Unit)? = null,
    titleRes: Int = R.string.dialog_notice
) {
    // The stored lambdas read these states, so they always call the latest onConsumed and action
    // without relaunching the effect.
    val currentOnConsumed by rememberUpdatedState(onConsumed)
    val currentAction by rememberUpdatedState(action)
    // Only whether an action exists is a key, so a fresh action lambda on each recomposition does
    // not republish the failure.
    val actionable = action != null
    // Keyed on owner, so a changed owner or leaving composition forgets the old owner's entry.
    DisposableEffect(owner) { onDispose { RecorderFeedback.forget(owner) } }
    // Any change to the shown values republishes, for example a new message under the same owner.
    LaunchedEffect(owner, message, summary, actionLabel, actionable, titleRes) {
        if (message.isNotBlank()) {
            RecorderFeedback.show(
                RecorderFailure(
                    owner = owner,
                    detail = message,
                    summary = summary,
                    actionLabel = actionLabel,
                    action = if (actionable) ({ currentAction?.invoke() }) else null,
                    titleRes = titleRes,
                    consume = { currentOnConsumed() }
                )
            )
        } else {
            // A blank message means no error, so any entry this owner published earlier is
            // withdrawn.
            RecorderFeedback.forget(owner)
        }
    }
}

@Composable
internal fun RecorderFeedbackHost() {
    val failures = RecorderFeedback.failures.collectAsState().value
    // An empty queue renders nothing.
    val failure = failures.firstOrNull() ?: return
    // Wait until no other dialog is showing.
    if (RecorderFeedback.otherDialogs != 0) return
    // Keyed on failure, so the dismiss lambda stays the same across recompositions of the same
    // failure.
    val dismiss = remember(failure) {
        {
            RecorderFeedback.dismiss(failure.owner)
            Unit
        }
    }
    RecorderAlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            RecorderTextButton(
                onClick = remember(dismiss, failure) {
                    {
                        // The entry is dismissed first, then the optional action runs.
                        dismiss()
                        failure.action?.invoke()
                    }
                }
            ) {
                Text(failure.actionLabel.ifBlank { stringResource(R.string.dialog_ok) })
            }
        },
        dismissButton = failure.action?.let {
            {
                RecorderTextButton(
                    onClick = dismiss
                ) { Text(stringResource(R.string.dialog_cancel), fontWeight = FontWeight.SemiBold, color = MiNumberEpsilon.text) }
            }
        },
        title = { Text(stringResource(failure.titleRes)) },
        text = {
            key(failure.owner) {
                // The key resets this body's state when another owner's failure reaches the head.
                DiagnosticErrorBody(
                    detail = failure.detail,
                    summary = failure.summary
                )
            }
        },
        scrollableText = true,
        role = if (failure.action == null) RecorderActionRole.NEUTRAL else RecorderActionRole.PRIMARY
    )
}
@Composable
internal fun RecorderHelpDialog(
    title: String,
    text: String,
    onDismiss: () -> Unit
) {
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RecorderTextButton(
                onClick = onDismiss
            ) { Text(SharedRecorderStrings.ok, fontWeight = FontWeight.SemiBold, color = MiNumberEpsilon.accent) }
        },
        title = { Text(title) },
        text = { Text(text) },
        role = RecorderActionRole.NEUTRAL
    )
}
