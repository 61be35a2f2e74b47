/*
 * Shows two status lines for a history record: whether its text has been synced to the cloud and
 * whether its audio file is on the device. Sync state comes from a SharedPreferences file kept per
 * signed-in account. A change listener bumps a counter, so the text status is recomputed whenever
 * those preferences change.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import java.io.File
import java.security.MessageDigest

@Composable
internal fun RecordingStorageStatus(record: HistoryRecord) {
    val context = LocalContext.current
    val account = AccountSession.read(context)
    val accountId = account?.optJSONObject("user")?.optString("id").orEmpty()
    val preferences = remember(accountId) {
        context.getSharedPreferences("cloud-sync-$accountId", Context.MODE_PRIVATE)
    }
    // Bumped on every preference change so the sync label below is recomputed.
    val preferenceRevision = remember { mutableIntStateOf(0) }
    // The listener is tied to the current preferences instance, and onDispose unregisters it when
    // the account changes or the composable leaves.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            preferenceRevision.intValue += 1
        }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // Keyed on the record and the revision counter, so the hash and lookups rerun only when one of
    // those changes.
    val textStatus = remember(record, preferenceRevision.intValue) {
        // Hash of the record without its local audio path, compared with the last synced hash.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(record.toJson().put("audioPath", "").put("cloudKind", "history").toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
        when {
            // Example records and disabled sync always show "off", whatever has been stored for
            // the record.
            record.isExample || !preferences.getBoolean("enabled", false) -> R.string.sync_text_off
            // "Done" needs both a positive stored revision and a stored hash equal to the current
            // fingerprint, so any later edit to the record falls back to "pending".
            preferences.getInt("revision-${record.id}", 0) > 0 &&
                preferences.getString("hash-${record.id}", "") == fingerprint -> R.string.sync_text_done
            else -> R.string.sync_text_pending
        }
    }
    // A blank path, or a path that is not a regular file, counts as missing audio.
    val audioStatus = if (record.audioPath.isNotBlank() && File(record.audioPath).isFile) {
        R.string.sync_audio_local
    } else {
        R.string.sync_audio_missing
    }
    Text(
        stringResource(textStatus),
        color = recorderMuted,
        style = MaterialTheme.typography.bodySmall,
    )
    Text(
        stringResource(audioStatus),
        color = recorderMuted,
        style = MaterialTheme.typography.bodySmall,
    )
}
