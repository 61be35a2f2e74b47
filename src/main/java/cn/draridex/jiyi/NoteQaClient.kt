/*
 * Answers a question about the user's notes by asking a server planner how to handle it, picking
 * one of several ways to gather note text, and turning the server reply into an assistant chat
 * message. Every request goes through the injected post function, which takes a path, a JSON body
 * and a timeout in milliseconds. The plan sets the note scope and the branch: a general answer, a
 * recent or period review in one call, a resumable map/finish session over every chunk, or an
 * index search with one broader retry. A reply that picks media candidates ends in a queued media
 * import instead of an answer.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal class NoteQaClient(
    private val context: Context,
    private val post: (String, JSONObject, Int) -> JSONObject,
) {
    /**
     * Reports each stage through progress as a string resource with processed and total counts.
     * Returns either the assistant message or whatever the media import queue returns. Throws
     * IllegalStateException when a media selection cannot be read, and lets API errors and
     * cancellation propagate.
     */
    suspend fun ask(
        question: String,
        records: List<HistoryRecord>,
        messages: List<ChatMessage>,
        language: String,
        attachments: List<ChatAttachment>,
        progress: (NoteQaProgress) -> Unit,
        requestId: String,
        analysisRecordId: String? = null,
        allowCloudFallback: Boolean = false,
    ): ChatMessage {
        // Empty when no account session is stored, which turns off cloud fallback below.
        val userId = AccountSession.read(context)?.optJSONObject("user")?.optString("id").orEmpty()
        // One id per call, shared by the first plan, the retry plan and every lookup payload.
        val usageRequestId = UUID.randomUUID().toString()
        val mediaImport = ChatMediaImport(context)
        val timezone = TimeZone.getDefault().id
        // Only the last 8 messages are sent, each cut to 2,500 characters. With 12 messages, the
        // first 4 are dropped.
        val history = JSONArray().apply {
            messages.takeLast(QA_HISTORY_MESSAGES).forEach { message ->
                put(JSONObject().put("role", message.role).put("content", message.content.take(2_500)))
            }
        }
        progress(NoteQaProgress(R.string.qa_planning, 0, 0))
        val plan = if (analysisRecordId != null) {
            JSONObject().put("kind", "summary")
        } else {
            post(
                "/api/chat/v2/plan",
                JSONObject()
                    .put("question", question)
                    .put("messages", history)
                    .put("usageRequestId", usageRequestId)
                    .put("timezone", timezone)
                    .put("noteScopeVersion", 2)
                    .put("quickReview", true),
                120_000,
            )
        }
        val kind = plan.optString("kind")
        val recentOverview = plan.optBoolean("recentOverview")
        val spokenRecords = plan.optString("recordList")
        // Media link handling is tried only for planned questions that name no spoken record list.
        val mediaRequest = analysisRecordId == null && spokenRecords.isBlank()
        val mediaCandidates = if (mediaRequest) {
            MediaLinkRequest.candidates(question, messages)
        } else {
            emptyList()
        }
        // Attachments come from the last 8 messages plus the current ones, deduplicated by id.
        // distinctBy keeps the first copy, so history entries win over current ones with the same
        // id.
        val (selectedAttachments, availableAttachments) = if (analysisRecordId != null) {
            emptyList<ChatAttachment>() to 0
        } else {
            AttachmentPool(context).use { attachmentPool ->
                val plannedQueries = plan.optJSONArray("queries")
                val history = messages.takeLast(QA_HISTORY_MESSAGES).flatMap { it.attachments }
                val pool = (history + attachments).distinctBy { it.id }
                attachmentPool.select(question, plannedQueries.toStringList(), pool, attachments) to
                    attachmentPool.all().size
            }
        }
        // This payload is shared by every branch below. Later put calls add keys to it or replace
        // them, so a retry replaces the earlier "sources" array.
        val payload = JSONObject()
            .put("question", question)
            .put("messages", history)
            .put("resultLanguage", language)
            .put("usageRequestId", usageRequestId)
            .put("webQuery", plan.optString("webQuery"))
            .put(
                "attachmentPool",
                JSONObject()
                    .put("selected", selectedAttachments.size)
                    .put("available", availableAttachments),
            )
            .put("attachments", JSONArray().also { result -> selectedAttachments.forEach { result.put(it.requestJson()) } })
        // The plain question is swapped for a prompt that lists the media candidates. The reply is
        // checked for "importIndices" further down.
        if (mediaCandidates.isNotEmpty()) {
            payload.put("question", MediaLinkRequest.prompt(question, messages, mediaCandidates))
        }
        val dateFilter = plan.optJSONObject("dateFilter")
        val selectedLimit = plan.optInt("noteLimit")
        // A note scope is sent only when the plan gave a date filter or a positive note limit.
        if (dateFilter != null || selectedLimit > 0) {
            payload.put(
                "noteScope",
                JSONObject()
                    .put("timezone", timezone)
                    .put("noteLimit", selectedLimit)
                    .put("dateFilter", dateFilter),
            )
        }
        // Keeps live, non-example records, limited to analysisRecordId when it is set and to the
        // half-open range [from, to) when a date filter is set. With a limit of 3 and five
        // matches, it keeps the three newest by noteRecordingTime, breaking ties by ascending id.
        fun scopedRecords(candidates: List<HistoryRecord>) = candidates.filter { record ->
            (analysisRecordId == null || record.id == analysisRecordId) &&
                record.deletedAt == 0L &&
                !record.isExample &&
                (
                    dateFilter == null ||
                        (
                            record.noteRecordingTime >= dateFilter.optLong("from") &&
                                record.noteRecordingTime < dateFilter.optLong("to")
                            )
                    )
        }.let { matches ->
            if (selectedLimit > 0) {
                matches
                    .sortedWith(compareByDescending<HistoryRecord> { it.noteRecordingTime }.thenBy { it.id })
                    .take(selectedLimit)
            } else {
                matches
            }
        }
        var scopedRecords = scopedRecords(records)
        // True when no scoped record has note text, or when a non-recent plan with a limit finds
        // fewer texts than that limit. For example, a limit of 5 with 3 texts gives true.
        fun localTextUnavailable() = scopedRecords.count(HistoryRecord::hasNoteText).let { available ->
            available == 0 || (!recentOverview && selectedLimit > 0 && available < selectedLimit)
        }
        // Cloud fallback needs a non-general plan, the caller's permission, a signed-in user and a
        // repository that belongs to that same account.
        if (kind != "general" && allowCloudFallback && userId.isNotBlank() && localTextUnavailable()) {
            val repository = HistoryRepository(context)
            if (repository.accountOwner == userId) {
                // A plain refresh may already bring in the missing text, so the slower cloud pull
                // runs only if text is still missing afterwards.
                repository.refresh()
                scopedRecords = scopedRecords(repository.records.value)
                if (localTextUnavailable()) {
                    progress(NoteQaProgress(R.string.cloud_sync_busy, 0, 0))
                    // A failed cloud pull falls back to whatever text is stored locally.
                    try {
                        CloudSyncRuntime.pullText(context, repository)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                    }
                    // Reloads after the pull, so records scoped here include any text it stored.
                    repository.refresh()
                    scopedRecords = scopedRecords(repository.records.value)
                }
            }
        }
        val scopedIds = scopedRecords.map(HistoryRecord::id).toSet()
        // A period review needs a structured period overview, no attachments and 1 to 8 records.
        // Its chunks must all be summaries, must cover every scoped record and must total at most
        // 12,000 characters. Otherwise the value is null and the index path below runs.
        val reviewChunks = if (
            plan.optBoolean("structuredReview") &&
            plan.optBoolean("periodOverview") &&
            selectedAttachments.isEmpty() &&
            scopedRecords.size in 1..8
        ) {
            scopedRecords
                .flatMap { record -> record.reviewNoteChunks() }
                .takeIf { chunks ->
                    chunks.all { it.field == "summary" } &&
                        chunks.map(NoteChunk::recordId).toSet() == scopedIds &&
                        chunks.sumOf { it.text.length } <= 12_000
                }
        } else {
            null
        }
        // Branches are checked in this order: general, recent, period, then the index. A general
        // question sends no note sources at all.
        val result = if (kind == "general") {
            post(
                "/api/chat/v2/lookup",
                payload.put("sources", JSONArray()),
                300_000,
            )
        } else if (recentOverview) {
            // A recent review sends every review chunk of every scoped record, with no size limit.
            progress(NoteQaProgress(R.string.searching_notes, 0, 0))
            post(
                "/api/chat/v2/lookup",
                payload
                    .put("reviewMode", "recent")
                    .put("structuredReview", plan.optBoolean("structuredReview"))
                    .put(
                        "sources",
                        JSONArray().also { sources ->
                            scopedRecords
                                .flatMap(HistoryRecord::reviewNoteChunks)
                                .forEach { sources.put(it.toJson()) }
                        },
                    ),
                300_000,
            )
        } else if (reviewChunks != null) {
            progress(NoteQaProgress(R.string.searching_notes, 0, 0))
            post(
                "/api/chat/v2/lookup",
                payload
                    .put("reviewMode", "period")
                    .put("structuredReview", plan.optBoolean("structuredReview"))
                    .put("sources", JSONArray().also { sources -> reviewChunks.forEach { sources.put(it.toJson()) } }),
                300_000,
            )
        } else {
            NoteSearchIndex(context, userId).use { index ->
                currentCoroutineContext().ensureActive()
                progress(NoteQaProgress(R.string.qa_indexing, 0, 0))
                // The index is updated to the scoped records before any chunk is read from it.
                index.synchronize(scopedRecords)
                if (kind == "summary" && scopedRecords.isNotEmpty()) {
                    val chunks = index.all(scopedIds)
                    // A summary whose scope has no indexed chunks is still answered, with empty
                    // sources.
                    if (chunks.isEmpty()) {
                        return@use post(
                            "/api/chat/v2/lookup",
                            payload.put("sources", JSONArray()),
                            300_000,
                        )
                    }
                    // Small summaries are sent whole in one call. This needs no record list, web
                    // query or attachments, at most 36 chunks and 12,000 characters, and at least
                    // one chunk from every scoped record.
                    if (
                        plan.optBoolean("quickReview") &&
                        spokenRecords.isBlank() &&
                        payload.optString("webQuery").isBlank() &&
                        selectedAttachments.isEmpty() &&
                        chunks.size <= QUICK_REVIEW_MAX_CHUNKS &&
                        chunks.sumOf { it.text.length } <= QUICK_REVIEW_MAX_CHARS &&
                        chunks.map(NoteChunk::recordId).toSet() == scopedIds
                    ) {
                        progress(NoteQaProgress(R.string.searching_notes, 0, 0))
                        val quickPayload = payload
                            .put("reviewMode", "complete")
                            .put("structuredReview", plan.optBoolean("structuredReview"))
                            .put(
                                "sources",
                                JSONArray().also { sources -> chunks.forEach { sources.put(it.toJson()) } },
                            )
                        return@use post("/api/chat/v2/lookup", quickPayload, 300_000)
                    }
                    // Chunk ids are sorted before digesting, so the digest does not depend on
                    // index order.
                    val scopeDigest = chunks
                        .map(NoteChunk::id).sorted()
                        .joinToString(separator = "\n")
                        .let(::noteDigest)
                    // Any change to the question, language, chunk set, record list, note scope, or
                    // chunk titles and times gives a new key, and so a new session.
                    val scopeKey = (
                        question + language + scopeDigest + spokenRecords +
                            payload.optString("noteScope") +
                            chunks.joinToString { it.title + it.createdAt }
                        ).let(::noteDigest)
                    // A stored session is resumed only when it was started for the same question and note scope.
                    val preferences = context.getSharedPreferences(AccountSession.scopedName(context, "note-qa-resume"), Context.MODE_PRIVATE)
                    // A saved session token is used only when its saved key matches this scope.
                    // Otherwise it counts as empty.
                    var relayToken = preferences.getString("session", "").takeIf { preferences.getString("key", "") == scopeKey }.orEmpty()
                    if (relayToken.isNotBlank()) {
                        try {
                            // A 404 means the server no longer has the session, so a new one is
                            // started. Any other API error stops the call.
                            post("/api/chat/v2/status", JSONObject().put("sessionId", relayToken), 30_000)
                        } catch (error: RecorderApiException) {
                            if (error.statusCode != 404) throw error
                            relayToken = ""
                        }
                    }
                    if (relayToken.isBlank()) {
                        // A leftover session from another scope or an expired one is cancelled.
                        // Failures are ignored.
                        preferences.getString("session", "").orEmpty().takeIf { it.isNotBlank() }?.let { stale ->
                            runCatching { post("/api/chat/v2/cancel", JSONObject().put("sessionId", stale), 10_000) }
                        }
                        val startPayload = JSONObject()
                            .put("question", question)
                            .put("messages", history)
                            .put("resultLanguage", language)
                            .put("totalChunks", chunks.size)
                            .put("totalNotes", chunks.map(NoteChunk::recordId).distinct().size)
                            .put("recordList", spokenRecords)
                            .put("digest", scopeDigest)
                        relayToken = post("/api/chat/v2/start", startPayload, 30_000).getString("sessionId")
                        // commit writes the key and token at once, before any map call, so an
                        // interrupted run can resume the same session.
                        preferences.edit().putString("key", scopeKey).putString("session", relayToken).commit()
                    }
                    try {
                        progress(NoteQaProgress(R.string.qa_reading_all, 0, chunks.size))
                        noteChunkBatches(chunks.asSequence()).forEach { batch ->
                            currentCoroutineContext().ensureActive()
                            // Each batch is sent to the session. Progress uses the counts the
                            // server returns, not local ones.
                            val mapResult = post(
                                "/api/chat/v2/map",
                                JSONObject()
                                    .put("sessionId", relayToken)
                                    .put("sources", JSONArray().also { sources -> batch.forEach { sources.put(it.toJson()) } }),
                                300_000,
                            )
                            progress(
                                NoteQaProgress(
                                    R.string.qa_reading_all,
                                    mapResult.getInt("processedChunks"),
                                    mapResult.getInt("totalChunks"),
                                ),
                            )
                        }
                        currentCoroutineContext().ensureActive()
                        progress(NoteQaProgress(R.string.qa_merging, 0, 0))
                        // The final merge gets a 30-minute timeout. On success the saved session
                        // is cleared and cancelled on the server, ignoring failures.
                        return@use post(
                            "/api/chat/v2/finish",
                            payload.put("sessionId", relayToken),
                            1_800_000,
                        ).also {
                            preferences.edit().clear().commit()
                            runCatching { post("/api/chat/v2/cancel", JSONObject().put("sessionId", relayToken), 10_000) }
                        }
                    } catch (error: RecorderApiException) {
                        // A content refusal drops the session so the next try starts fresh. Other
                        // API errors keep it saved for resuming.
                        if (error.isContentRefusal) {
                            preferences.edit().clear().commit()
                            runCatching { post("/api/chat/v2/cancel", JSONObject().put("sessionId", relayToken), 10_000) }
                        }
                        throw error
                    }
                }
                progress(NoteQaProgress(R.string.searching_notes, 0, 0))
                // Scopes of up to 3 records are sent whole when they fit in 36 chunks and 55,000
                // characters. Otherwise, or when the limits are exceeded, the planned queries are
                // searched instead.
                var selectedChunks = if (scopedRecords.size <= QUICK_LOOKUP_MAX_NOTES) {
                    index.all(scopedIds).takeIf {
                        it.size <= QUICK_LOOKUP_MAX_CHUNKS &&
                            it.sumOf { chunk -> chunk.text.length } <= QUICK_LOOKUP_MAX_CHARS
                    }
                } else {
                    null
                } ?: index.search(scopedIds, plan.optJSONArray("queries").toStringList())
                var lookup = post(
                    "/api/chat/v2/lookup",
                    payload.put(
                        "sources",
                        JSONArray().also { sources -> selectedChunks.forEach { sources.put(it.toJson()) } },
                    ),
                    300_000,
                )
                // Only a lookup plan that got an "insufficient" reply over a non-empty scope is
                // retried, and only once.
                if (lookup.optBoolean("insufficient") && scopedIds.isNotEmpty() && kind == "lookup") {
                    currentCoroutineContext().ensureActive()
                    val previousQueries = plan.optJSONArray("queries")
                    // This plan call asks for new queries and passes the old ones. It sends no
                    // timezone or scope fields.
                    val expandedPlan = post(
                        "/api/chat/v2/plan",
                        JSONObject()
                            .put("question", question)
                            .put("messages", history)
                            .put("usageRequestId", usageRequestId)
                            .put("noResults", true)
                            .put("previousQueries", previousQueries),
                        120_000,
                    )
                    // New hits come first, then earlier ones, deduplicated by id and capped at 36.
                    // For example, 30 new and 20 old chunks with 10 shared give 40, and 36 are
                    // kept.
                    selectedChunks = (
                        index.search(scopedIds, expandedPlan.optJSONArray("queries").toStringList()) +
                            selectedChunks
                        ).distinctBy { it.id }.take(36)
                    lookup = post(
                        "/api/chat/v2/lookup",
                        payload.put(
                            "sources",
                            JSONArray().also { sources -> selectedChunks.forEach { sources.put(it.toJson()) } },
                        ),
                        300_000,
                    )
                }
                lookup
            }
        }
        // A reply that mentions "importIndices" is read as a media selection. A parse failure or
        // an empty selection both throw the localized failure message.
        if (
            mediaCandidates.isNotEmpty() &&
            result.optString("answer").contains("\"importIndices\"")
        ) {
            val selected = try {
                MediaLinkRequest.selection(result.getString("answer"), mediaCandidates)
            } catch (_: Exception) {
                throw IllegalStateException(context.getString(R.string.media_link_request_failed))
            }
            if (selected.isEmpty()) {
                throw IllegalStateException(context.getString(R.string.media_link_request_failed))
            }
            return mediaImport.enqueue(requestId, selected)
        }
        val coverage = result.optJSONObject("coverage")
        val web = result.optJSONObject("web")
        // A blank answer is replaced by a fixed message. A coverage line is added only when the
        // reply says coverage is complete. A web notice is added when a web search was requested
        // but returned no results.
        val answerText = buildString {
            append(result.optString("answer").ifBlank { context.getString(R.string.no_answer) })
            if (coverage?.optBoolean("complete") == true) {
                append(
                    "\n\n",
                    context.getString(
                        R.string.qa_coverage,
                        coverage.getInt("processedNotes"),
                        coverage.getInt("totalNotes"),
                        coverage.getInt("processedChunks"),
                        coverage.getInt("totalChunks"),
                    ),
                )
            }
            if (web?.optBoolean("requested") == true && web.optInt("results") == 0) {
                append("\n\n", context.getString(R.string.qa_web_unavailable))
            }
        }
        // The message id comes from the current time. Recording cards are built from the final
        // scoped records, including any pulled from the cloud.
        return ChatMessage(
            id = "assistant-${System.currentTimeMillis()}",
            role = "assistant",
            content = answerText,
            citations = result.optJSONArray("citations").toObjectList(ChatCitation::fromJson),
            recordingCards = recordingCards(
                scopedRecords,
                spokenRecords,
                result.optJSONArray("recordingHighlights"),
            ),
        )
    }

    /**
     * Limits in messages, notes, chunks and characters that control history trimming and the
     * whole-scope shortcuts in ask.
     */
    private companion object {
        const val QA_HISTORY_MESSAGES = 8
        const val QUICK_LOOKUP_MAX_NOTES = 3
        const val QUICK_LOOKUP_MAX_CHUNKS = 36
        const val QUICK_LOOKUP_MAX_CHARS = 55_000
        const val QUICK_REVIEW_MAX_CHUNKS = 36
        const val QUICK_REVIEW_MAX_CHARS = 12_000
    }
}
