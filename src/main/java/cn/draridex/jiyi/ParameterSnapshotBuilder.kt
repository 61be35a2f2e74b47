/*
 * Collects one history record's card source, stored item, probed audio, text sync state and
 * presence into a ParameterSnapshot. The source is resolved first because every later step depends
 * on it.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

import java.io.File
import java.security.MessageDigest

internal class ParameterSnapshotBuilder(
    private val record: HistoryRecord,
    private val context: Context,
    private val card: RecordingCardModel,
    private val signedIn: Boolean,
    private val cloud: SharedPreferences,
    private val state: CardUiState,
) {
    fun build(): ParameterSnapshot {
        // Stored keys are used only when both are non-blank; otherwise the source comes from the
        // audio path and may be null, which leaves item null too.
        val source = if (record.cardSourceKey.isNotBlank() && record.cardDeviceKey.isNotBlank()) {
            RecordingCardSource(record.cardSourceKey, record.cardDeviceKey)
        } else {
            recordingCardSource(context, record.audioPath)
        }
        val item = source?.let { card.synchronizer.store.find(it.key) }
        // A local file counts only if its path is set and the file is non-empty; otherwise the
        // item's playable copy is used, or null.
        val audioFile = File(record.audioPath).takeIf { record.audioPath.isNotBlank() && it.isFile && it.length() > 0 } ?: item?.let { card.synchronizer.store.playable(it) }
        // The order matters: examples and signed-out users are always off, a missing or zero
        // revision is pending, and only then is the hash compared.
        val textState = when {
            record.isExample || !signedIn -> R.string.sync_text_off
            cloud.getInt("revision-${record.id}", 0) <= 0 -> R.string.sync_text_pending
            else -> {
                val json = record
                    .copy(cardSourceKey = source?.key ?: record.cardSourceKey, cardDeviceKey = source?.deviceKey ?: record.cardDeviceKey)
                    .toJson()
                    .put("audioPath", "")
                    .put("cloudKind", "history")
                // The record counts as synced when its fingerprint equals the stored cloud hash.
                val fingerprint = MessageDigest.getInstance("SHA-256").digest(json.toString().toByteArray()).joinToString("", transform = ByteHexFormatter)
                if (cloud.getString("hash-${record.id}", "") == fingerprint) R.string.sync_text_done else R.string.sync_text_pending
            }
        }
        return ParameterSnapshot(
            audio = probeRecordingAudio(audioFile),
            source = source,
            syncState = textState,
            journal = item,
            cardPresent = cardRecordingPresent(source, state),
        )
    }
}
