/*
 * Turns a list of media links into queued transcription work for the current account and returns
 * chat citations that point at each link's history record or pending entry. `enqueue` wraps
 * `enqueueLinks` and builds an assistant message that reports how many links were queued.
 * `enqueueLinks` first checks the account and validates every link. It then looks up each link's
 * key in both the history records and the pending store, and creates or resets a pending entry as
 * needed. It starts `ProcessingService` once, after every citation has been built.
 */
package cn.draridex.jiyi

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.UUID

class ChatMediaImport(private val context: Context) {
    private val owner = AccountSession.scopedName(context, "recorder-pending")
    /**
     * Runs on the main dispatcher and returns an assistant message whose text is filled with
     * `urls.size`, so two links produce one message carrying two citations.
     */
    suspend fun enqueue(requestId: String, urls: List<String>): ChatMessage = withContext(Dispatchers.Main.immediate) {
        val citations = enqueueLinks(requestId, urls)
        ChatMessage("assistant-" + System.currentTimeMillis(), "assistant", context.getString(R.string.media_link_queued, urls.size), citations)
    }

    /**
     * The session must still belong to the account captured in `owner` when this object was built,
     * and every URL is validated before any store is touched, so one bad link adds nothing.
     */
    fun enqueueLinks(requestId: String, urls: List<String>): List<ChatCitation> {
        if (owner != AccountSession.scopedName(context, "recorder-pending") || AccountSession.read(context) == null) {
            throw IllegalStateException(context.getString(R.string.account_expired))
        }
        try {
            urls.forEach(MediaLinkDownload::validate)
        } catch (failure: MediaLinkFailure) {
            throw IllegalStateException(context.getString(failure.resource))
        }
        val pendingStore = PendingRecordStore(context)
        val records = HistoryRepository(context).allRecords()
        return urls.mapIndexed { index, url ->
            // Stable key per account, request and link so repeated imports reuse the same record
            val key = UUID.nameUUIDFromBytes("$owner|$requestId|$url".toByteArray())
            // An item counts as already imported if it carries this key or already uses the
            // `media-links/<key>.mp3` path.
            var record = records.firstOrNull { it.mediaImportKey == key.toString() || it.audioPath == File(context.filesDir, "media-links/$key.mp3").absolutePath }
            var pending = pendingStore.load(true).firstOrNull { it.mediaImportKey == key.toString() || it.path == File(context.filesDir, "media-links/$key.mp3").absolutePath }
            // A soft-deleted match, one with a nonzero `deletedAt`, ends the whole call, even if
            // earlier links in the list were already added.
            if (record != null && record.deletedAt != 0L || pending != null && pending.deletedAt != 0L) {
                throw IllegalStateException(context.getString(R.string.source_missing))
            }
            // The new entry is read back by its path, so the citation below can use the stored
            // name.
            if (pending == null && record == null) {
                pendingStore.addLink(File(context.filesDir, "media-links/$key.mp3"), url, key.toString())
                pending = pendingStore.load().first { it.path == File(context.filesDir, "media-links/$key.mp3").absolutePath }
            }
            // Only errored entries not marked `hasNoSpeech` are retried; field five is blanked,
            // and the last two flags become true and false.
            if (pending != null && pending.error.isNotBlank() && !pending.hasNoSpeech) {
                // Clear the previous error and reset the retry flags
                pendingStore.update(
                    pending.copy(
                        pending.component1(),
                        pending.component2(),
                        pending.component3(),
                        pending.component4(),
                        "",
                        pending.component6(),
                        pending.component7(),
                        pending.component8(),
                        pending.component9(),
                        pending.component10(),
                        pending.component11(),
                        true,
                        false,
                    )
                )
            }
            // Without a history record, the citation's id is `media-import:` plus the key, and its
            // name comes from the pending entry.
            val sourceId = record?.id ?: "media-import:$key"
            val fileName = record?.name ?: pending!!.name
            // Citations are labelled by position, so the third link becomes N3.
            ChatCitation("N${index + 1}", sourceId, fileName, "")
        }.also { ProcessingService.start(context) }
    }
}
