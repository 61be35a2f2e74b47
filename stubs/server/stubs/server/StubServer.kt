/*
 * Stand-in for the app's own servers, which can't be had here: the recorder API (RecorderApi,
 * LiveCaptionClient, NoteQaClient), the account API (AccountRepository), cloud sync
 * (CloudSyncRepository, AttachmentPoolSync), the release manifest and the card firmware catalog.
 * It answers on 127.0.0.1 under the same paths the app's base URLs carry (BuildConfig's
 * API_BASE_URL, ACCOUNT_BASE_URL and WEB_BASE_URL), so setting the system property
 * jiyi.server=http://127.0.0.1:PORT before the app starts points the app at it.
 *
 * It is a plain stand-in: it keeps what the app sends in memory (StubState) and answers from it.
 * Sign-in codes are issued here and readable through lastCode; billing always answers unpaid;
 * transcripts, minutes, chat answers and exports are made from the request (StubContent).
 *
 * Start: StubServer.start(port = 0) returns the base URL; main starts it on the port given as the
 * first argument (default 8080) for manual runs, and prints each code it issues.
 */
package stubs.server

import cn.draridex.jiyi.BuildConfig
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

object StubServer {
    private var server: MockWebServer? = null

    /** What the running server keeps; replaced by a fresh one on every start. */
    @Volatile var state: StubState = StubState()
        private set

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns its base URL, e.g. http://127.0.0.1:50123. */
    @Synchronized
    fun start(port: Int = 0): String {
        stop()
        state = StubState()
        val next = MockWebServer()
        next.dispatcher = StubDispatcher(next) { state }
        next.start(InetAddress.getByName("127.0.0.1"), port)
        server = next
        return "http://127.0.0.1:${next.port}"
    }

    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    /** The code last issued for this phone number or e-mail address. */
    fun lastCode(contact: String): String? = state.lastCode(contact)

    @JvmStatic
    fun main(args: Array<String>) {
        val url = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
        state.onCodeIssued = { contact, code -> println("Code for $contact: $code") }
        println("Stand-in server for the app's servers at $url")
        println("Run the app with -Djiyi.server=$url")
        Thread.currentThread().join()
    }
}

/** A refused request: the status, the code the app reads (as "error" and "code") and any extra fields. */
internal class Refusal(val status: Int, val code: String, val extra: JSONObject = JSONObject()) : Exception(code)

/** One request as the routes see it, with the base-URL prefix taken off its path. */
internal class Call(val request: RecordedRequest, val path: String, val body: ByteArray) {
    val method: String get() = request.method.orEmpty()
    val segments: List<String> = path.trim('/').split('/').filter { it.isNotEmpty() }
    fun header(name: String): String? = request.getHeader(name)
    fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    val token: String? get() = header("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
    val json: JSONObject by lazy {
        if (body.isEmpty()) JSONObject() else runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrElse { throw Refusal(400, "BAD_REQUEST") }
    }

    /** The parts of a multipart/form-data body, by field name. */
    fun parts(): Map<String, Part> {
        val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
            ?: throw Refusal(400, "BAD_REQUEST")
        val delimiter = "--$boundary".toByteArray()
        val parts = linkedMapOf<String, Part>()
        var at = indexOf(body, delimiter, 0)
        while (at >= 0) {
            val start = at + delimiter.size
            if (start + 2 <= body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, start).takeIf { it >= 0 } ?: break
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd in start until next) {
                val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
                val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                parts[name] = Part(name, fileName, body.copyOfRange(headerEnd + 4, (next - 2).coerceAtLeast(headerEnd + 4)))
            }
            at = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
        var i = from
        while (i <= data.size - target.size) {
            var j = 0
            while (j < target.size && data[i + j] == target[j]) j++
            if (j == target.size) return i
            i++
        }
        return -1
    }
}

internal class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

internal fun ok(json: JSONObject): MockResponse = MockResponse()
    .setResponseCode(200)
    .setHeader("Content-Type", "application/json; charset=utf-8")
    .setBody(json.toString())

internal fun bytes(data: ByteArray, type: String, range: String? = null): MockResponse {
    // A Range of "bytes=N-" is answered with 206 and the rest of the data.
    val from = range?.let { Regex("bytes=(\\d+)-").matchEntire(it.trim())?.groupValues?.get(1)?.toLongOrNull() }
    if (from != null && from in 1 until data.size) {
        return MockResponse().setResponseCode(206).setHeader("Content-Type", type)
            .setHeader("Content-Range", "bytes $from-${data.size - 1}/${data.size}")
            .setBody(Buffer().write(data, from.toInt(), data.size - from.toInt()))
    }
    return MockResponse().setResponseCode(200).setHeader("Content-Type", type).setBody(Buffer().write(data))
}

private class StubDispatcher(private val server: MockWebServer, private val state: () -> StubState) : Dispatcher() {
    private val apiPrefix = URI(BuildConfig.API_BASE_URL).rawPath.trimEnd('/')
    private val accountPrefix = URI(BuildConfig.ACCOUNT_BASE_URL).rawPath.trimEnd('/')
    private val webPrefix = URI(BuildConfig.WEB_BASE_URL).rawPath.trimEnd('/')

    override fun dispatch(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request it has served; drop them so long runs don't grow.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        val path = request.requestUrl?.encodedPath ?: "/"
        val body = request.body.readByteArray()
        val state = state()
        return try {
            fun call(prefix: String) = Call(request, path.removePrefix(prefix), body)
            when {
                path.startsWith("$accountPrefix/") -> AccountRoutes(state).handle(call(accountPrefix))
                path == "$apiPrefix/api/live" -> LiveCaptions.upgrade(state, call(apiPrefix))
                path.startsWith("$apiPrefix/api/") -> RecorderRoutes(state).handle(call(apiPrefix))
                path.startsWith("$webPrefix/web/api/") -> CloudRoutes(state).handle(call("$webPrefix/web/api"))
                path.startsWith("$apiPrefix/releases/") -> releases(state, call("$apiPrefix/releases"))
                path.startsWith("$webPrefix/downloads/") -> download(state, call("$webPrefix/downloads"))
                else -> throw Refusal(404, "NOT_FOUND")
            }
        } catch (refusal: Refusal) {
            MockResponse().setResponseCode(refusal.status)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSONObject(refusal.extra.toString()).put("error", refusal.code).put("code", refusal.code).toString())
        } catch (error: Exception) {
            MockResponse().setResponseCode(500)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSONObject().put("error", "SERVER_ERROR").put("code", "SERVER_ERROR").put("detail", error.toString()).toString())
        }
    }

    /** The release manifest (UpdateController) and the card firmware catalog (CardFirmwareRelease). */
    private fun releases(state: StubState, call: Call): MockResponse = when (call.path) {
        "/android.json" -> {
            val apk = StubContent.apk(state.releaseVersionName, state.releaseVersionCode)
            // AppRelease only takes an https link on the web host's default port, so the link names the host
            // the app reached, over https, while the stand-in itself serves the same path over http.
            val host = call.header("Host")?.let { URI("http://$it").host } ?: URI(BuildConfig.WEB_BASE_URL).host
            ok(JSONObject()
                .put("version", state.releaseVersionName)
                .put("versionCode", state.releaseVersionCode)
                .put("minSupportedVersionCode", state.minimumVersionCode)
                .put("url", "https://$host$webPrefix/downloads/jiyi-${state.releaseVersionName}.apk")
                .put("releaseNotes", "记易笔记 ${state.releaseVersionName}")
                .put("releaseNotesI18n", JSONObject().put("en", "Jiyi ${state.releaseVersionName}"))
                .put("sha256", StubState.sha256(apk))
                .put("sizeBytes", apk.size))
        }
        // The stand-in has no card firmware to offer.
        "/card-firmware/catalog.json" -> ok(JSONObject().put("schemaVersion", 1).put("releases", org.json.JSONArray()))
        else -> throw Refusal(404, "NOT_FOUND")
    }

    private fun download(state: StubState, call: Call): MockResponse {
        if (call.path != "/jiyi-${state.releaseVersionName}.apk") throw Refusal(404, "NOT_FOUND")
        return bytes(StubContent.apk(state.releaseVersionName, state.releaseVersionCode), "application/vnd.android.package-archive", call.header("Range"))
    }
}
