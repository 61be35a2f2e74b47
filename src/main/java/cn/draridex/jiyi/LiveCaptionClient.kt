/*
 * Streams PCM audio chunks over a WebSocket to a live captioning endpoint and passes the server's
 * status and segment messages to callbacks. Constructing the client connects at once. When the
 * socket opens, the client sends a start message, an optional backfill of earlier segments, and
 * then any audio buffered while it was disconnected. An unclean drop schedules a reconnect on a
 * single-thread executor, while stop() asks the server to finish and falls back to a timeout.
 * finish() is the one terminal step: it closes the socket and shuts down both the executor and
 * OkHttp's threads, after which later callbacks are ignored.
 */
package cn.draridex.jiyi

import android.content.Context
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class LiveCaptionClient(
    private val context: Context,
    private val options: LiveCaptionOptions,
    private val journal: LiveCaptionJournal?,
    private val onStatus: (String) -> Unit = LiveCaptionState::status,
    private val onSegment: (LiveSegment) -> Unit = LiveCaptionState::accept,
    baseUrl: String = AppRegionConfig.apiBaseUrl,
    private val backfill: List<LiveSegment> = emptyList()
) {
    private val token = AccountSession.read(context)?.optString("token").orEmpty()
    private val url = baseUrl.trimEnd('/')
        .replaceFirst("https://", "wss://")
        .replaceFirst("http://", "ws://") + "/api/live"
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .build()
    /**
     * Holds audio chunks with their offsets only while not connected. Its monitor also guards the
     * connected transitions in onOpen and offer.
     */
    private val pending = ArrayDeque<Pair<ByteArray, Long>>()
    private var pendingBytes = 0
    @Volatile private var socket: WebSocket? = null
    @Volatile private var connected = false
    @Volatile private var paused = false
    @Volatile private var stopping = false
    @Volatile private var finished = false
    /**
     * Counts reconnect attempts; it picks the "connecting" or "reconnecting" label and sets the
     * backoff delay.
     */
    private var retries = 0

    init {
        connect()
    }

    private fun connect() {
        if (stopping || finished) return
        onStatus(if (retries == 0) "connecting" else "reconnecting")
        socket = http.newWebSocket(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("X-Recorder-Client", "android")
                .header("X-Recorder-Version-Code", "94")
                .build(),
            object : WebSocketListener() {
                override fun onOpen(ws: WebSocket, response: Response) {
                    // If stop was requested while the handshake was in flight, the socket is
                    // closed without starting a session.
                    if (stopping) {
                        ws.close(1000, null)
                        return
                    }
                    ws.send(
                        JSONObject()
                            .put("type", "start")
                            .put("source", options.source)
                            .put("target", options.target)
                            .put("incrementalTranslation", options.target.isNotEmpty())
                            .toString()
                    )
                    // Only the last eight earlier segments are resent, and only when a translation
                    // target is set.
                    if (options.target.isNotEmpty() && backfill.isNotEmpty()) {
                        val segments = JSONArray()
                        backfill.takeLast(8).forEach { segments.put(it.json()) }
                        ws.send(
                            JSONObject()
                                .put("type", "backfill")
                                .put("segments", segments)
                                .toString()
                        )
                    }
                    // Setting connected and draining the buffer under the same lock that offer
                    // takes means no new chunk can be sent ahead of the buffered ones.
                    synchronized(pending) {
                        connected = true
                        retries = 0
                        while (pending.isNotEmpty()) {
                            val value = pending.removeFirst()
                            sendFrame(ws, value.first, value.second)
                        }
                        pendingBytes = 0
                    }
                    // The pause state is sent again because a pause requested while disconnected
                    // never reached the server.
                    if (paused) ws.send("""{"type":"pause"}""")
                }

                override fun onMessage(ws: WebSocket, text: String) {
                    // Messages from a replaced socket, or arriving after finish, are ignored;
                    // runCatching swallows malformed JSON.
                    if (ws !== socket || finished) return
                    runCatching {
                        val value = JSONObject(text)
                        when (value.optString("type")) {
                            "status" -> if (value.optString("code") == "QUOTA_EXCEEDED") {
                                quotaExhausted()
                            } else {
                                onStatus(value.getString("status"))
                            }
                            "segment" -> {
                                onSegment(LiveSegment.parse(value))
                                // Journal writes run on the executor so disk I/O stays off
                                // OkHttp's reader thread.
                                executor.execute {
                                    runCatching { journal?.append(value) }
                                }
                            }
                            "complete" -> executor.execute {
                                onStatus("complete")
                                finish()
                            }
                        }
                    }
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    if (ws !== socket || finished) return
                    // The server can report an exhausted quota through the close reason as well as
                    // through a status message.
                    if (reason == "QUOTA_EXCEEDED") {
                        quotaExhausted()
                    } else {
                        // Only a normal close (code 1000) during stop counts as clean; any other
                        // close while running leads to a reconnect.
                        disconnected(code == 1000 && stopping)
                    }
                }

                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    // Echoing the server's close completes the close handshake so onClosed is
                    // delivered.
                    ws.close(code, reason)
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    if (ws !== socket) return
                    // An HTTP 426 response carries the minimum version header, which is recorded
                    // before the session ends.
                    if (response?.code == 426) {
                        AndroidClientVersion.observe(
                            context,
                            response.code,
                            response.header("X-Recorder-Min-Version-Code")
                        )
                    }
                    // These response codes are treated as permanent, so the client finishes
                    // instead of retrying.
                    if (response?.code in listOf(401, 403, 404, 429, 426)) {
                        onStatus("unavailable")
                        finish()
                    } else {
                        disconnected(false)
                    }
                }
            }
        )
    }

    private fun quotaExhausted() {
        onStatus("quota_exhausted")
        finish()
    }

    private fun disconnected(clean: Boolean) {
        // connected is cleared before anything else so that offer starts buffering straight away.
        connected = false
        if (finished) return
        if (stopping) {
            onStatus(if (clean) "complete" else "unavailable")
            finish()
            return
        }
        onStatus("reconnecting")
        retries += 1
        // The backoff grows by 2 s per attempt and caps at 15 s: attempts 1 to 7 wait 2, 4, … 14
        // s, and every later attempt waits 15 s.
        executor.schedule({ connect() }, minOf(15L, retries * 2L), TimeUnit.SECONDS)
    }

    private fun sendFrame(ws: WebSocket, pcm: ByteArray, offsetMs: Long): Boolean {
        // The frame is an 8-byte big-endian offset in milliseconds followed by the raw PCM, so a
        // 3,200-byte chunk becomes a 3,208-byte message.
        val frame = ByteBuffer.allocate(8 + pcm.size).putLong(offsetMs).put(pcm).array()
        return ws.send(frame.toByteString())
    }

    fun offer(pcm: ByteArray, offsetMs: Long) {
        synchronized(pending) {
            val current = socket ?: return
            // While stopping, paused or finished, incoming audio is dropped rather than buffered.
            if (stopping || paused || finished) return
            if (!connected) {
                pending.addLast(pcm to offsetMs)
                pendingBytes += pcm.size
                // The buffer is capped at 160,000 bytes by dropping the oldest chunks first, and
                // each drop reports "reconnecting".
                val max = 160_000
                while (pendingBytes > max) {
                    pendingBytes -= pending.removeFirst().first.size
                    onStatus("reconnecting")
                }
                return
            }
            // A send queue above 160,000 bytes means the network is falling behind. Cancelling
            // triggers onFailure, which reconnects, and this chunk and later ones are buffered
            // because connected is now false.
            if (current.queueSize() > 160_000L) {
                connected = false
                current.cancel()
                pending.addLast(pcm to offsetMs)
                pendingBytes += pcm.size
                return
            }
            sendFrame(current, pcm, offsetMs)
        }
    }

    fun pause(value: Boolean) {
        paused = value
        // Only pausing is signalled to the server; resuming just lets offer send audio again.
        if (value) socket?.send("""{"type":"pause"}""")
    }

    fun stop() {
        if (stopping || finished) return
        stopping = true
        // With no live connection there is no server to flush, so the session ends at once.
        if (!connected) {
            onStatus("unavailable")
            finish()
            return
        }
        onStatus("finishing")
        socket?.send("""{"type":"stop"}""")
        // runCatching keeps schedule from throwing if a concurrent finish has already shut down
        // the executor. The 30-second task ends the session if neither complete nor a close
        // arrives.
        runCatching {
            executor.schedule({
                if (!finished) {
                    onStatus("unavailable")
                    finish()
                }
            }, 30, TimeUnit.SECONDS)
        }
    }

    /**
     * Synchronizing together with the finished flag makes finish run once, even though OkHttp
     * threads and the executor can both call it.
     */
    @Synchronized
    private fun finish() {
        if (finished) return
        finished = true
        connected = false
        socket?.close(1000, null)
        executor.shutdown()
        // The OkHttp client cannot be used after this; a new LiveCaptionClient is needed for
        // another session.
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }
}
