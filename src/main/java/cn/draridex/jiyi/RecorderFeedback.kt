/*
 * Holds a process-wide list of failure cards as a StateFlow keyed by owner, plus a
 * Compose-observable count of other open dialogs. show reports a diagnostics event tagged with the
 * owner text before the first colon. It then replaces that owner's existing card in place, or
 * appends a new one. dismiss removes the card first and only afterwards runs its onDismiss
 * callback.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

/** Process-global failure cards plus a count of other open dialogs. */
object RecorderFeedback {
    private val mutable = MutableStateFlow<List<RecorderFailure>>(emptyList())
    val failures: StateFlow<List<RecorderFailure>> = mutable.asStateFlow()
    var otherDialogs by mutableIntStateOf(0)
        private set

    fun show(failure: RecorderFailure) {
        Diagnostics.event("ui.failure", failure.owner.substringBefore(':'), true)
        mutable.update { current ->
            val index = current.indexOfFirst { it.owner == failure.owner }
            if (index >= 0) current.toMutableList().also { it[index] = failure }
            else current + failure
        }
    }
    fun forget(owner: String) = mutable.update { current -> current.filterNot { it.owner == owner } }

    fun dismiss(owner: String) {
        val dismissed = mutable.value.firstOrNull { it.owner == owner }
        forget(owner)
        dismissed?.onDismiss?.invoke()
    }

    fun dialogOpened() { otherDialogs += 1 }
    /**
     * Clamped at zero so an unmatched close never drives the count negative.
     */
    fun dialogClosed() { otherDialogs = (otherDialogs - 1).coerceAtLeast(0) }
}

/*
 * Queues recorder error messages and shows the first one as an alert dialog. Screens call
 * RecorderErrorEffect, which publishes a RecorderFailure keyed by owner whenever its inputs
 * change. It withdraws that failure when the message turns blank or the caller leaves composition.
 * RecorderFeedbackHost reads RecorderFeedback.failures and renders only the head entry.
 * RecorderHelpDialog is a separate one-button notice.
 */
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
                    onDismiss = { currentOnConsumed() }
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
        feedback = true,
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
                ) { Text(stringResource(R.string.dialog_cancel), fontWeight = FontWeight.SemiBold, color = recorderInk) }
            }
        },
        title = { Text(stringResource(failure.titleRes)) },
        text = {
            key(failure.owner) {
                // The key resets this body's state when another owner's failure reaches the head.
                DiagnosticErrorBody(
                    message = failure.detail,
                    summary = failure.summary
                )
            }
        },
        scrollBody = true,
        confirmRole = if (failure.action == null) RecorderActionRole.NEUTRAL else RecorderActionRole.PRIMARY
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
            ) { Text(stringResource(R.string.ok), fontWeight = FontWeight.SemiBold, color = recorderAccent) }
        },
        title = { Text(title) },
        text = { Text(text) },
        confirmRole = RecorderActionRole.NEUTRAL
    )
}
