/*
 * Shows an upgrade dialog when the shared quota rejection belongs to this owner and the user is
 * logged in. The body adds the remaining and limit minutes only when some minutes remain. The
 * title says exhausted only at zero minutes, and insufficient otherwise, including a null quota.
 * Dismissing uses compareAndSet, so a newer rejection set in the meantime is not cleared.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.res.stringResource

@Composable
fun TranscriptionQuotaFeedback(
    owner: String,
    loggedIn: Boolean,
    onUpgrade: () -> Unit,
) {
    val rejection = ProcessingState.quotaRejection.collectAsState().value
        ?.takeIf { loggedIn && it.owner == owner }
    val quota = rejection?.quota
    val body = rejection?.run {
        buildString {
            append(stringResource(R.string.transcription_quota_exhausted_body))
            if (quota != null && quota.remainingMinutes > 0) {
                append("\n\n")
                append(stringResource(R.string.quota_remaining, quota.remainingMinutes, quota.limitMinutes))
            }
        }
    }.orEmpty()
    RecorderErrorEffect(
        owner = "transcription-quota:$owner",
        message = body,
        summary = body,
        onConsumed = {
            ProcessingState.quotaRejection.compareAndSet(rejection, null)
        },
        actionLabel = stringResource(R.string.transcription_quota_upgrade),
        action = onUpgrade,
        titleRes = if (quota?.remainingMinutes == 0) R.string.transcription_quota_exhausted_title else R.string.transcription_quota_insufficient_title,
    )
}
