/*
 * Stand-in for the app's recorder API (RecorderApi, LiveCaptionClient, NoteQaClient and their
 * callers): health, audio uploads (multipart and resumable) and jobs, subtitles, minutes, exports,
 * chat v2, chat attachments, content review, pricing and the live-caption WebSocket. It recognises
 * no speech and runs no language model: every answer is made from the request (see StubContent).
 * Transcriptions and live captions take minutes from StubState.remainingMinutes; at 0 they fail
 * with QUOTA_EXCEEDED.
 */
package stubs.server

import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import stubs.server.StubState.Companion.newId
import stubs.server.StubState.Companion.sha256

/**
 * Picks each recorder route by path and method. Every route except health runs under a lock on
 * StubState after the session token is matched to an account, and jobs, uploads and chat sessions
 * are found only for that account, or refused with 404. A resumable upload is made once per
 * clientKey and takes its parts in order by Upload-Offset. Its first complete makes one job and
 * remembers the job's id, so a repeated complete returns that same job. Chat v2 sessions gather
 * sources by id across map calls and give the answer on finish. Questions are counted once per
 * usageRequestId.
 */
internal class RecorderRoutes(private val state: StubState) {
    fun handle(call: Call): MockResponse {
        if (call.path == "/api/health") {
            return ok(JSONObject().put("ok", true).put("longAudio", JSONObject().put("resumableUpload", true)))
        }
        return synchronized(state) { route(call, user(state, call), System.currentTimeMillis()) }
    }

    private fun route(call: Call, user: Account, now: Long): MockResponse {
        val s = call.segments
        val body = if (call.header("Content-Type")?.startsWith("application/json") == true) call.json else JSONObject()
        return when {
            call.path == "/api/jobs" && call.method == "POST" -> {
                unavailable()
                val parts = call.parts()
                val audio = parts["audio"] ?: throw Refusal(400, "AUDIO_REQUIRED")
                val options = JSONObject()
                listOf("language", "resultLanguage", "customSubtitle", "templateId").forEach { options.put(it, parts[it]?.text.orEmpty()) }
                options.put("terms", runCatching { JSONArray(parts["terms"]?.text) }.getOrDefault(JSONArray()))
                ok(createJob(user, audio.fileName ?: "audio", audio.bytes, audio.bytes.size.toLong(), options, now))
            }
            s.size == 3 && s[1] == "jobs" && call.method == "GET" -> ok(job(user, s[2]).json)
            s.size == 4 && s[1] == "jobs" && s[3] == "retry" -> {
                val job = job(user, s[2])
                job.json = jobJson(job.id, job.audio, job.options)
                ok(job.json)
            }
            s.size == 5 && s[1] == "jobs" && s[3] == "export" -> {
                val job = job(user, s[2])
                val result = job.json.optJSONObject("result") ?: throw Refusal(409, "JOB_NOT_READY")
                document(s[4], JSONObject()
                    .put("result", result).put("title", job.name.substringBeforeLast('.'))
                    .put("resultLanguage", call.query("lang").orEmpty())
                    .put("mindMapDepth", call.query("mindMapDepth")?.toIntOrNull() ?: 3)
                    .put("exportStyle", call.query("exportStyle").orEmpty())
                    .put("timeZone", call.query("timeZone") ?: "UTC"))
            }
            s.size == 3 && s[1] == "exports" && call.method == "POST" -> document(s[2], body)
            call.path == "/api/audio-uploads" && call.method == "POST" -> {
                unavailable()
                val size = body.optLong("sizeBytes")
                if (size !in 1..16_000_000_000L) throw Refusal(400, "LONG_AUDIO_UPLOAD_FAILED")
                val clientKey = body.optString("clientKey").ifBlank { throw Refusal(400, "LONG_AUDIO_UPLOAD_FAILED") }
                val upload = state.uploads.values.firstOrNull { it.userId == user.id && it.clientKey == clientKey }
                    ?: AudioUpload(sha256("${user.id}\n$clientKey\n$now".toByteArray()), user.id, clientKey, size, body.optString("originalName").ifBlank { "audio" }, body)
                        .also { state.uploads[it.id] = it }
                ok(uploadJson(upload))
            }
            s.size == 3 && s[1] == "audio-uploads" && call.method == "GET" -> ok(uploadJson(upload(user, s[2])))
            s.size == 3 && s[1] == "audio-uploads" && call.method == "PUT" -> {
                val upload = upload(user, s[2])
                val offset = call.header("Upload-Offset")?.toLongOrNull()
                if (offset != upload.offset) throw Refusal(409, "UPLOAD_OFFSET_CONFLICT", uploadJson(upload))
                if (call.header("Upload-Checksum") != sha256(call.body)) throw Refusal(400, "UPLOAD_CHECKSUM_MISMATCH")
                if (upload.offset + call.body.size > upload.sizeBytes || call.body.size > PART_BYTES) throw Refusal(400, "LONG_AUDIO_UPLOAD_FAILED")
                upload.data.write(call.body)
                ok(uploadJson(upload))
            }
            s.size == 4 && s[1] == "audio-uploads" && s[3] == "complete" -> {
                val upload = upload(user, s[2])
                if (upload.offset != upload.sizeBytes) throw Refusal(409, "LONG_AUDIO_UPLOAD_FAILED", uploadJson(upload))
                state.jobs[upload.jobId]?.let { return ok(it.json) }
                val job = createJob(user, upload.name, upload.data.toByteArray(), upload.sizeBytes, upload.options, now)
                upload.jobId = job.getString("id")
                ok(job)
            }
            call.path == "/api/recording-subtitle" -> ok(JSONObject().put("subtitle", StubContent.subtitle(body.optString("content"))))
            call.path == "/api/minutes/regenerate" -> ok(JSONObject().put("result", StubContent.regenerate(body)))
            call.path == "/api/minutes/translate" -> ok(JSONObject().put("result", StubContent.translate(body.optJSONObject("result") ?: JSONObject(), body.optString("language"))))
            call.path == "/api/minutes/personalities" -> ok(JSONObject()
                .put("version", 1).put("language", body.optString("language"))
                .put("speakerPersonalities", StubContent.personalities(body.optString("transcript"), body.optString("language"))))
            call.path == "/api/content/review" -> {
                val items = body.optJSONArray("items").objects()
                if (items.any { state.blocked(it.optString("text")) }) throw Refusal(422, "CONTENT_POLICY_BLOCKED")
                ok(JSONObject().put("ok", true).put("items", JSONArray(items.map { JSONObject().put("field", it.optString("field")).put("ok", true) })))
            }
            call.path == "/api/chat/attachments" -> {
                val parts = call.parts()
                val file = parts["file"] ?: throw Refusal(400, "FILE_REQUIRED")
                val name = parts["name"]?.text?.ifBlank { null } ?: file.fileName ?: "attachment"
                val parsed = StubContent.parseAttachment(file.fileName ?: name, file.bytes)
                val id = newId()
                state.attachments[id] = Attachment(id, user.id, name, file.bytes, parsed)
                ok(JSONObject(parsed.toString()).put("id", id).put("name", name))
            }
            call.path == "/api/chat/v2/plan" -> ok(StubContent.plan(body, now))
            call.path == "/api/chat/v2/lookup" -> {
                ask(user, body, now)
                ok(StubContent.answer(body, body.optJSONArray("sources").objects()))
            }
            call.path == "/api/chat/v2/describe" -> ok(JSONObject().put("answer", StubContent.describe(body.optJSONArray("attachments").objects().firstOrNull())))
            call.path == "/api/chat/v2/start" -> {
                val relay = ChatRelay(newId(), user.id, body)
                state.chatSessions[relay.id] = relay
                ok(JSONObject().put("sessionId", relay.id).put("processedChunks", 0).put("totalChunks", body.optInt("totalChunks")))
            }
            call.path == "/api/chat/v2/map" -> {
                val relay = relay(user, body)
                body.optJSONArray("sources").objects().forEach { relay.chunks[it.optString("id")] = it }
                ok(progress(relay))
            }
            call.path == "/api/chat/v2/status" -> ok(progress(relay(user, body)))
            call.path == "/api/chat/v2/finish" -> {
                val relay = relay(user, body)
                ask(user, body, now)
                val chunks = relay.chunks.values.toList()
                ok(StubContent.answer(JSONObject(body.toString()).put("reviewMode", "complete"), chunks).put("coverage", JSONObject()
                    .put("complete", chunks.size >= relay.request.optInt("totalChunks"))
                    .put("processedNotes", chunks.map { it.optString("recordId") }.distinct().size)
                    .put("totalNotes", relay.request.optInt("totalNotes"))
                    .put("processedChunks", chunks.size)
                    .put("totalChunks", relay.request.optInt("totalChunks"))))
            }
            call.path == "/api/chat/v2/cancel" -> {
                state.chatSessions[body.optString("sessionId")]?.takeIf { it.userId == user.id }?.let { state.chatSessions.remove(it.id) }
                ok(JSONObject().put("ok", true))
            }
            call.path == "/api/pricing" -> {
                // The stand-in prices in yuan only: the amounts asked for come back unconverted.
                val amounts = body.optJSONArray("cnyAmounts").strings().ifEmpty { call.query("amounts").orEmpty().split(',').filter { it.isNotBlank() } }
                ok(JSONObject().put("currency", "CNY").put("symbol", "¥").put("position", "prefix")
                    .put("amounts", JSONArray(amounts.map { it.trim() })).put("converted", false).put("stale", false)
                    .put("locale", body.optString("localeTag", call.query("locale").orEmpty())))
            }
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }

    /** Refuses an audio upload while StubState.unavailableUploads counts down. */
    private fun unavailable() {
        if (state.unavailableUploads <= 0) return
        state.unavailableUploads--
        throw Refusal(503, "SERVICE_UNAVAILABLE")
    }

    private fun job(user: Account, id: String): StoredJob =
        state.jobs[id]?.takeIf { it.userId == user.id } ?: throw Refusal(404, "JOB_NOT_FOUND")

    private fun upload(user: Account, id: String): AudioUpload =
        state.uploads[id]?.takeIf { it.userId == user.id } ?: throw Refusal(404, "UPLOAD_NOT_FOUND")

    private fun uploadJson(upload: AudioUpload): JSONObject = JSONObject()
        .put("id", upload.id).put("partBytes", PART_BYTES).put("offset", upload.offset).put("sizeBytes", upload.sizeBytes)
        .apply { if (upload.jobId.isNotBlank()) put("jobId", upload.jobId) }

    private fun relay(user: Account, body: JSONObject): ChatRelay =
        state.chatSessions[body.optString("sessionId")]?.takeIf { it.userId == user.id } ?: throw Refusal(404, "SESSION_NOT_FOUND")

    private fun progress(relay: ChatRelay) = JSONObject()
        .put("sessionId", relay.id).put("processedChunks", relay.chunks.size).put("totalChunks", relay.request.optInt("totalChunks"))

    /** Counts one question per usageRequestId against the question quota; blocked terms are refused. */
    private fun ask(user: Account, body: JSONObject, now: Long) {
        val question = body.optString("question")
        if (state.blocked(question)) throw Refusal(422, "CONTENT_POLICY_BLOCKED")
        val key = body.optString("usageRequestId").ifBlank { newId() }
        if (key in state.countedQuestions) return
        if (state.questionsUsed(user.id) >= state.questionLimit) throw Refusal(402, "QA_QUOTA_EXHAUSTED")
        state.countedQuestions += key
        state.usage += UsageEvent(user.id, key, "question", 0.0, 1, question.take(80), now)
    }

    private fun createJob(user: Account, name: String, bytes: ByteArray, size: Long, options: JSONObject, now: Long): JSONObject {
        val audio = StubContent.audioFacts(name, bytes, size)
        if (state.minutesNeeded(audio.durationMs) > state.remainingMinutes) throw Refusal(402, "QUOTA_EXCEEDED", JSONObject().put("quota", state.quotaJson()))
        val id = newId()
        if (!audio.silent) {
            state.charge(audio.durationMs)
            state.usage += UsageEvent(user.id, id, "audio", audio.durationMs / 1000.0, 1, name, now)
        }
        val job = StoredJob(id, user.id, name, audio, options, jobJson(id, audio, options))
        state.jobs[id] = job
        return job.json
    }

    /** A job finishes at once: done with a result, or an error when the audio holds no sound. */
    private fun jobJson(id: String, audio: AudioFacts, options: JSONObject): JSONObject {
        val json = JSONObject().put("id", id).put("stage", "complete").put("progress", 1.0).put("quota", state.quotaJson())
        if (audio.silent) {
            return json.put("status", "error").put("errorCode", "ASR_NO_SPEECH").put("error", "No speech was recognized in this recording")
        }
        val result = StubContent.recordingResult(audio, options)
        val slices = result.getJSONArray("segments").length()
        return json.put("status", "done").put("result", result)
            .put("processing", JSONObject().put("completedSlices", slices).put("totalSlices", slices))
    }

    private fun document(format: String, request: JSONObject): MockResponse {
        val sections = StubContent.exportSections(request)
        return when (format) {
            "docx" -> bytes(StubContent.docx(sections), "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            "pptx" -> bytes(StubContent.pptx(sections), "application/vnd.openxmlformats-officedocument.presentationml.presentation")
            else -> throw Refusal(400, "EXPORT_FORMAT_INVALID")
        }
    }

    companion object {
        const val PART_BYTES = 4_000_000

        fun user(state: StubState, call: Call): Account {
            val session = call.token?.let { state.sessions[it] } ?: throw Refusal(401, "SESSION_EXPIRED")
            return state.accounts.firstOrNull { it.id == session.userId } ?: throw Refusal(401, "SESSION_EXPIRED")
        }
    }
}

/**
 * The live-caption WebSocket: PCM frames (an 8-byte big-endian offset in ms, then 16 kHz 16-bit
 * mono samples) become segments of at most 6 seconds, sent as they grow and again when final. A
 * segment's text names its time span and loudness; with a translation target the translation is
 * that text marked with the target language.
 */
internal object LiveCaptions {
    fun upgrade(state: StubState, call: Call): MockResponse {
        val user = synchronized(state) { RecorderRoutes.user(state, call) }
        return MockResponse().withWebSocketUpgrade(Listener(state, user))
    }

    private class Listener(private val state: StubState, private val user: Account) : WebSocketListener() {
        private val id = newId()
        private var target = ""
        private var index = 0
        private var revision = 0
        private var start = -1L
        private var end = 0L
        private var lastSent = 0L
        private var squares = 0.0
        private var samples = 0L
        private var totalMs = 0L
        private var closed = false

        @Synchronized
        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (message.optString("type")) {
                "start" -> {
                    target = message.optString("target")
                    if (synchronized(state) { state.remainingMinutes } <= 0) {
                        webSocket.send(JSONObject().put("type", "status").put("code", "QUOTA_EXCEEDED").put("status", "quota_exhausted").toString())
                        webSocket.close(1000, "QUOTA_EXCEEDED")
                    } else {
                        webSocket.send(JSONObject().put("type", "status").put("status", "listening").toString())
                    }
                }
                "backfill" -> message.optJSONArray("segments").objects().forEach { segment ->
                    webSocket.send(JSONObject(segment.toString()).put("type", "segment").put("revision", segment.optInt("revision") + 1)
                        .put("translation", translated(segment.optString("text"))).put("translationStatus", if (target.isEmpty()) "none" else "done").toString())
                }
                "stop" -> {
                    if (start >= 0) send(webSocket, true)
                    webSocket.send(JSONObject().put("type", "complete").toString())
                    webSocket.close(1000, null)
                    finish()
                }
            }
        }

        @Synchronized
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (bytes.size < 8) return
            val frame = bytes.toByteArray()
            val offset = ByteBuffer.wrap(frame, 0, 8).long
            val pcm = ByteBuffer.wrap(frame, 8, frame.size - 8).order(ByteOrder.LITTLE_ENDIAN)
            while (pcm.remaining() >= 2) {
                val sample = pcm.short.toDouble()
                squares += sample * sample
                samples++
            }
            val duration = (frame.size - 8) / 32L
            totalMs += duration
            if (start < 0) {
                start = offset
                lastSent = offset
            }
            end = offset + duration
            if (end - start >= 6_000) send(webSocket, true) else if (end - lastSent >= 2_000) send(webSocket, false)
        }

        private fun translated(text: String) = if (target.isEmpty()) "" else "[$target] $text"

        private fun send(webSocket: WebSocket, final: Boolean) {
            val level = if (samples == 0L || squares == 0.0) -90 else (10 * kotlin.math.log10(squares / samples / (32768.0 * 32768.0))).toInt().coerceAtLeast(-90)
            val text = "第 ${index + 1} 句，${StubContent.clock(start)}–${StubContent.clock(end)}，音量 $level dB"
            revision++
            webSocket.send(JSONObject()
                .put("type", "segment").put("id", "$id-${index + 1}").put("revision", revision)
                .put("startMs", start).put("endMs", end).put("text", text).put("final", final)
                .put("translation", translated(text))
                .put("translationStatus", if (target.isEmpty()) "none" else if (final) "done" else "pending")
                .toString())
            lastSent = end
            if (final) {
                index++
                revision = 0
                start = -1
                squares = 0.0
                samples = 0
            }
        }

        /** The streamed audio counts as live usage and takes its minutes, once. */
        private fun finish() {
            if (closed) return
            closed = true
            if (totalMs <= 0) return
            synchronized(state) {
                state.charge(totalMs)
                state.usage += UsageEvent(user.id, "live-$id", "live", totalMs / 1000.0, 1, "live", System.currentTimeMillis())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        @Synchronized
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = finish()

        @Synchronized
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = finish()
    }
}
