package cn.draridex.jiyi

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Shows the account's cloud sync status and offers a manual sync. The status shown comes from
 * per-account preferences, while a manual run reports its outcome through the busy, statusRes and
 * error state. When available is false, the button is disabled and sync() returns at once.
 */
@Composable
fun CloudSyncScreen(repository: HistoryRepository, onBack: () -> Unit, available: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val statusRes = remember { mutableIntStateOf(0) }
    val help = remember { mutableStateOf(false) }
    // The preferences are rebuilt whenever the context or the account owner changes. A blank owner
    // gives null, so every read below falls back to 0 and false, and the screen shows the
    // never-synced state.
    val preferences = remember(context, repository.accountOwner) {
        repository.accountOwner.takeIf { it.isNotBlank() }?.let { owner ->
            CloudSyncRuntime.preferences(context, owner)
        }
    }
    // This is seeded synchronously, so the first frame already shows the stored time rather than
    // the never-synced text. A value of 0 means no successful sync has been recorded.
    val lastSuccess = remember(preferences) { mutableLongStateOf(preferences?.getLong("last-success-at", 0L) ?: 0L) }
    val lastAttemptFailed = remember(preferences) {
        mutableStateOf(preferences?.getBoolean("last-attempt-failed", false) ?: false)
    }
    // Because the effect is keyed on preferences, switching accounts unregisters the old listener
    // in onDispose and registers a new one on the new store.
    DisposableEffect(preferences) {
        fun readStatus() {
            lastSuccess.longValue = preferences?.getLong("last-success-at", 0L) ?: 0L
            lastAttemptFailed.value = preferences?.getBoolean("last-attempt-failed", false) ?: false
        }
        // Refresh the shown status whenever the sync worker updates its stored result.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == "last-success-at" || key == "last-attempt-failed") readStatus()
        }
        preferences?.registerOnSharedPreferenceChangeListener(listener)
        // Reads once more after registering, which catches any write made between the initial
        // remember and the registration.
        readStatus()
        onDispose { preferences?.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // The busy flag stops the button and the retry action from starting overlapping runs. It is
    // set before the launch and cleared in finally, whatever the outcome.
    fun sync() {
        if (busy.value || !available) return
        busy.value = true
        // Clears the previous status resource, so a stale blocked or network message does not
        // carry into this run's error.
        statusRes.intValue = 0
        scope.launch {
            try {
                val report = CloudSyncRuntime.run(context, repository)
                TopToast.show(context.getString(R.string.cloud_sync_complete, report.texts, report.conflicts))
                // A run can succeed and still report blocked items. The blocked message then goes
                // through the same error effect, with error holding the localized text so that the
                // effect appears.
                if (report.blocked > 0) {
                    statusRes.intValue = R.string.saved_content_blocked
                    error.value = context.getString(statusRes.intValue)
                }
            } catch (failure: CancellationException) {
                // Rethrown so that leaving the screen cancels the coroutine, rather than showing
                // the cancellation as a sync error.
                throw failure
            } catch (failure: Exception) {
                // Falls back to the exception's class name when there is no message, which keeps
                // error non-empty so the error effect still appears.
                val detail = failure.localizedMessage ?: failure.javaClass.simpleName
                // The raw detail is classified by isNetworkFailure. A matching message selects the
                // network string, and anything else selects the generic sync error.
                statusRes.intValue = if (isNetworkFailure(detail)) R.string.ux_network_error else R.string.cloud_sync_error
                error.value = detail
            } finally {
                busy.value = false
            }
        }
    }

    // error holds the raw detail, while sanitizedMessage holds the localized summary. A statusRes
    // of 0 maps to the generic sync error string. Dismissing clears error, and retry calls sync()
    // again, which still checks busy and available.
    RecorderErrorEffect(
        owner = "cloud-sync",
        message = error.value,
        summary = stringResource(statusRes.intValue.takeIf { it != 0 } ?: R.string.cloud_sync_error),
        onConsumed = { error.value = "" },
        actionLabel = stringResource(R.string.recording_retry),
        action = { sync() }
    )
    if (help.value) {
        RecorderHelpDialog(
            stringResource(R.string.cloud_sync_policy),
            "${stringResource(R.string.cloud_sync_auto_hint)}\n\n${stringResource(R.string.cloud_sync_audio_hint)}"
        ) { help.value = false }
    }
    RecorderDetailPage(stringResource(R.string.cloud_sync_title), onBack) {
        RecorderSettingsGroup(stringResource(R.string.audit_cloud_sync_status)) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The order of the cases matters: a running sync wins over a recorded failure, and
                // a recorded failure wins over never-synced. A stored failure keeps the failed
                // text even when lastSuccess is set.
                Text(
                    stringResource(
                        when {
                            busy.value -> R.string.cloud_sync_busy
                            lastAttemptFailed.value -> R.string.audit_cloud_sync_failed
                            lastSuccess.longValue == 0L -> R.string.audit_cloud_sync_never
                            else -> R.string.cloud_sync_active
                        }
                    ),
                    style = MaterialTheme.typography.titleMedium
                )
                if (lastSuccess.longValue > 0L) {
                    // lastSuccess is epoch milliseconds. It is formatted with a medium date and a
                    // short time in the first locale of the device configuration.
                    Text(
                        stringResource(
                            R.string.audit_cloud_sync_last_success,
                            DateFormat.getDateTimeInstance(
                                DateFormat.MEDIUM,
                                DateFormat.SHORT,
                                context.resources.configuration.locales[0]
                            ).format(Date(lastSuccess.longValue))
                        ),
                        color = recorderMuted
                    )
                }
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (!available) Text(stringResource(R.string.audit_cloud_sync_wait), color = recorderMuted)
                RecorderActionButton(stringResource(R.string.cloud_sync_refresh), { sync() }, !busy.value && available)
            }
        }
        RecorderSettingsGroup(stringResource(R.string.settings_group_about)) {
            RecorderSettingsRow(
                R.drawable.ic_settings_info,
                stringResource(R.string.audit_cloud_sync_scope),
                onClick = { help.value = true }
            )
            RecorderSettingsDivider()
            // Passes the policy address to whichever app handles a view intent.
            RecorderSettingsRow(R.drawable.ic_settings_shield, stringResource(R.string.cloud_sync_policy), onClick = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(AppRegionConfig.syncPolicyUrl)))
            })
        }
    }
}

/**
 * A settings row that only forwards the tap to onOpen; what opens is left to the caller.
 */
@Composable
fun CloudSyncSettingsEntry(onOpen: () -> Unit) {
    RecorderSettingsRow(R.drawable.ic_settings_cloud_storage, stringResource(R.string.cloud_sync_title), onClick = onOpen)
}
