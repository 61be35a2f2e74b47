/*
 * Builds the parameter snapshot for one history record. It takes the card source from the record's
 * stored keys when both are set, and otherwise from its audio path. It probes a usable audio file
 * and reports the cloud sync state by hashing the record's upload JSON.
 */
package cn.draridex.jiyi

import android.content.Context

import java.io.File
import java.security.MessageDigest

internal suspend fun loadParameterSnapshot(
    record: HistoryRecord,
    context: Context,
    card: RecordingCardModel,
): ParameterSnapshot {
    val source=if(record.cardSourceKey.isNotBlank()&&record.cardDeviceKey.isNotBlank())RecordingCardSource(record.cardSourceKey,record.cardDeviceKey)else recordingCardSource(context,record.audioPath)
    // The local file counts only if its path is non-blank and it exists as a non-empty file;
    // otherwise the store entry's playable file is used.
    val file=File(record.audioPath).takeIf { record.audioPath.isNotBlank()&&it.isFile&&it.length()>0 }
        ?: source?.let { card.synchronizer.store.find(it.key) }?.let(card.synchronizer.store::playable)
    val owner=AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()
    val preferences=context.getSharedPreferences("cloud-sync-$owner",Context.MODE_PRIVATE)
    // Fingerprint of the record as it is uploaded, compared with the last synced hash
    val payload=record.copy(cardSourceKey=source?.key ?: record.cardSourceKey,cardDeviceKey=source?.deviceKey ?: record.cardDeviceKey).toJson().put("audioPath","").put("cloudKind","history").toString()
    // Each digest byte becomes two lowercase hex digits, giving 64 characters.
    val hash=MessageDigest.getInstance("SHA-256").digest(payload.toByteArray()).joinToString(""){"%02x".format(it)}
    val hashKey="hash-${record.id}"
    val revisionKey="revision-${record.id}"
    // Done requires both a positive stored revision and a matching hash; a changed record falls
    // back to pending.
    val sync=if(record.isExample||!CloudSyncRuntime.enabled(context))R.string.sync_text_off
        else if(preferences.getInt(revisionKey,0)>0&&preferences.getString(hashKey,"")==hash)R.string.sync_text_done
        else R.string.sync_text_pending
    return ParameterSnapshot(probeRecordingAudio(file),source,sync,source?.let { card.synchronizer.store.find(it.key) })
}
