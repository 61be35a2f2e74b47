/*
 * Shows a card for exporting local data to a zip document and restoring it from one, using the
 * system document pickers. Each picker callback runs its work on the IO dispatcher inside the
 * composition's coroutine scope. While that work runs, a shared busy flag disables both buttons
 * and shows a progress bar. Failures are reported through RecorderFeedback. A restore starts only
 * after a confirmation dialog, and a successful one refreshes the repository before calling
 * onRestored and showing the restored count.
 */
package cn.draridex.jiyi

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun BackupCard(repository: HistoryRepository, enabled: Boolean, onRestored: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both launchers share this flag; it is reset in finally, so the buttons come back even after
    // a failure or cancellation.
    var busy by remember { mutableStateOf(false) }
    // Set only by the restore button; the picker opens from the dialog's confirm action.
    var confirmRestore by remember { mutableStateOf(false) }
    // A null uri means the user closed the picker, so nothing runs and busy stays false.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    try {
                        LocalBackup.export(context, uri)
                    } catch (e: Exception) {
                        // 导出失败时清理半成品，避免用户误用不完整备份。
                        runCatching { android.provider.DocumentsContract.deleteDocument(context.contentResolver, uri) }
                        // The rethrow sends the original error to the outer handler after the
                        // partial file is removed; runCatching stops a failed delete from hiding
                        // that error.
                        throw e
                    }
                }
                TopToast.show(context.getString(R.string.backup_saved))
            } catch (cancelled: CancellationException) {
                // Cancellation, for example when the card leaves composition and its scope is
                // cancelled, is rethrown rather than shown as a backup failure.
                throw cancelled
            } catch (error: Exception) {
                // A BackupLimitException's own message is shown to the user; any other error gets
                // the generic string, and the raw message is passed separately.
                RecorderFeedback.show(RecorderFailure(
                    owner = "backup",
                    detail = error.message.orEmpty(),
                    summary = (error as? BackupLimitException)?.message ?: context.getString(R.string.backup_failed)
                ))
            } finally {
                busy = false
            }
        }
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy = true
            try {
                // The value returned by LocalBackup.restore becomes the number formatted into the
                // success toast.
                val count = kotlinx.coroutines.withContext(Dispatchers.IO) {
                    LocalBackup.restore(context, uri)
                }
                // Refreshing before onRestored means the caller sees the restored records when it
                // is notified.
                repository.refresh()
                onRestored()
                TopToast.show(context.getString(R.string.ux_backup_restored, count))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                RecorderFeedback.show(RecorderFailure(
                    owner = "backup",
                    detail = error.message.orEmpty(),
                    summary = (error as? BackupLimitException)?.message ?: context.getString(R.string.backup_restore_failed)
                ))
            } finally {
                busy = false
            }
        }
    }

    Card(colors = CardDefaults.cardColors(containerColor = recorderSurface)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.ux_backup_description), color = recorderMuted, style = MaterialTheme.typography.bodyMedium)
            // Only records is observed here. The pending and chat counts are read on each
            // recomposition from newly built store objects, so they change only when something
            // else recomposes the card.
            val records by repository.records.collectAsState()
            Text(
                stringResource(
                    R.string.ux_backup_counts,
                    records.size,
                    PendingRecordStore(context).load().size,
                    ChatSessionRepository(context).sessions.size
                ),
                color = recorderMuted
            )
            RecorderActionButton(
                text = stringResource(R.string.backup_export),
                onClick = { export.launch("jiyi-backup.jiyi-backup") },
                enabled = enabled && !busy
            )
            RecorderActionButton(
                text = stringResource(R.string.backup_restore),
                onClick = { confirmRestore = true },
                enabled = enabled && !busy,
                secondary = true
            )
            // The bar stays visible while either an export or a restore is running.
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }

    // The picker accepts both the zip type and generic binary, so files offered under either type
    // can be chosen.
    if (confirmRestore) RecorderAlertDialog(
        onDismissRequest = { confirmRestore = false },
        title = { Text(stringResource(R.string.ux_backup_restore_title)) },
        text = { Text(stringResource(R.string.ux_backup_restore_message)) },
        confirmButton = {
            RecorderTextButton(onClick = {
                confirmRestore = false
                restore.launch(arrayOf("application/zip", "application/octet-stream"))
            }) { Text(stringResource(R.string.ux_backup_choose_file)) }
        },
        dismissButton = { RecorderTextButton(onClick = { confirmRestore = false }) { Text(stringResource(R.string.cancel)) } }
    )
}
