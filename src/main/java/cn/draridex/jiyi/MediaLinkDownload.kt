/*
 * Downloads a media link to a file, following redirects by hand and validating every hop. When the
 * link answers with an HTML page, it looks in the page for media addresses and tries those
 * instead. fetch is recursive, limited by a depth cap and a set of visited URLs. Pages that expose
 * no usable media fall back to a platform resolver, whose candidates are probed for an audio track
 * before download, and Bilibili pages go through their embedded state and the player API. download
 * writes to a ".download" sibling and renames it only after success. Every failure surfaces as
 * MediaLinkFailure with a string resource, and media_link_too_large is kept in preference to the
 * generic message.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * context is optional, but without it the platform fallback in fetch always fails. The default
 * client turns automatic redirects off so fetch can check each Location itself. Its 30-minute call
 * timeout bounds a whole large transfer, while the connect and read timeouts catch stalls.
 */
class MediaLinkDownload(
    private val context: Context? = null,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.MINUTES)
        .build(),
) {
    /**
     * Shares the client's pool and settings but caps each probe call at 6 seconds, so one
     * unresponsive candidate cannot hold up the probing loop in fetchPlatformMedia.
     */
    private val probeClient by lazy {
        client.newBuilder()
            .callTimeout(6, TimeUnit.SECONDS)
            .build()
    }

    /**
     * progress receives (bytes loaded, declared length), and the length is -1 when the server
     * sends none.
     */
    suspend fun download(url: String, output: File, progress: suspend (Long, Long) -> Unit) {
        output.parentFile?.mkdirs()
        val temp = File("${output.absolutePath}.download")
        try {
            fetch(ResolvedMedia(url), temp, progress, mutableSetOf(), 0, false)
            // If the rename fails, check throws IllegalStateException and output is not created.
            check(temp.renameTo(output))
        } finally {
            // Runs on every exit: after a failure it removes the partial data, and after a
            // successful rename the temp file no longer exists.
            temp.delete()
        }
    }

    /**
     * A blank or missing user agent falls back to a fixed mobile browser string. A Referer header
     * is added only when one is given. The Cookie header is compared against the host of initial
     * rather than the current URL, so a redirect to another host drops it for the rest of the
     * chain.
     */
    private fun request(url: HttpUrl, media: ResolvedMedia, initial: HttpUrl): Request.Builder =
        Request.Builder().url(url)
            .header(
                "User-Agent",
                media.userAgent
                    ?.takeIf { it.isNotBlank() }
                    ?: "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36",
            )
            .apply { media.referer?.takeIf { it.isNotBlank() }?.let { header("Referer", it) } }
            .apply {
                // Cookies are only sent to the host of the original link.
                media.cookie
                    ?.takeIf { url.host == initial.host && it.isNotBlank() }
                    ?.let { header("Cookie", it) }
            }

    /**
     * Asks for the first 131,072 bytes and lets Mp4AudioTracks.inspect judge them. Anything
     * doubtful gives UNKNOWN, so the candidate is deferred instead of dropped: an unparseable URL,
     * credentials, an error status, a misplaced range, no body or an IOException.
     */
    private fun probeAudio(media: ResolvedMedia): Mp4AudioTracks {
        val url = media.url.toHttpUrlOrNull() ?: return Mp4AudioTracks.UNKNOWN
        if (url.username.isNotEmpty() || url.password.isNotEmpty()) return Mp4AudioTracks.UNKNOWN
        val request = request(url, media, url)
            .header("Range", "bytes=0-${TRACK_PROBE_BYTES - 1}")
            .build()
        return try {
            probeClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use Mp4AudioTracks.UNKNOWN
                // A 200 response holds the whole file and so starts at byte 0. A 206 must also
                // begin at offset 0, or the bytes would not be the file header.
                if (response.code == 206 && !response.header("Content-Range").orEmpty().startsWith("bytes 0-")) {
                    return@use Mp4AudioTracks.UNKNOWN
                }
                val source = response.body?.source() ?: return@use Mp4AudioTracks.UNKNOWN
                // Waits until the probe size is buffered or the stream ends. readByteArray then
                // takes only what is buffered, so a short file yields fewer bytes instead of an
                // EOFException.
                source.request(TRACK_PROBE_BYTES)
                val bytes = source.readByteArray(minOf(source.buffer.size, TRACK_PROBE_BYTES))
                Mp4AudioTracks.inspect(bytes)
            }
        } catch (_: IOException) {
            Mp4AudioTracks.UNKNOWN
        }
    }

    /**
     * URLs containing "audio" are moved to the front, because sorting descending on a Boolean puts
     * true first, and only the first 8 are probed. PRESENT candidates are downloaded at once,
     * UNKNOWN ones wait until all probes finish, and any other result is skipped. A download
     * counts only if Mp3Converter.trackTypes reports an "audio/" track; otherwise the file is
     * deleted and the next candidate is tried.
     */
    private suspend fun fetchPlatformMedia(
        candidates: List<ResolvedMedia>,
        output: File,
        progress: suspend (Long, Long) -> Unit,
        visited: MutableSet<String>,
        depth: Int,
    ) {
        // Starts as the generic error and is replaced if any attempt hit the size limit, so the
        // final throw reports the size problem.
        var failure = MediaLinkFailure(R.string.media_link_unavailable)
        suspend fun tryDownload(media: ResolvedMedia): Boolean {
            try {
                // Each attempt gets a copy of visited, so URLs reached by one failed candidate do
                // not block another. mediaOnly makes an HTML answer count as failure.
                fetch(media, output, progress, visited.toMutableSet(), depth, true)
                if (Mp3Converter.trackTypes(output).any { it.startsWith("audio/") }) return true
            } catch (error: MediaLinkFailure) {
                if (error.resource == R.string.media_link_too_large) failure = error
            } catch (_: IOException) {
                // The IOException is swallowed to move on to the next candidate, but ensureActive
                // rethrows if the coroutine was cancelled, so cancellation is never treated as a
                // bad candidate.
                currentCoroutineContext().ensureActive()
            }
            output.delete()
            return false
        }
        val unknown = mutableListOf<ResolvedMedia>()
        candidates.sortedByDescending { "audio" in it.url.lowercase(Locale.ROOT) }
            .take(MAX_PLATFORM_CANDIDATES).forEach { media ->
                currentCoroutineContext().ensureActive()
                when (probeAudio(media)) {
                    Mp4AudioTracks.PRESENT -> if (tryDownload(media)) return
                    Mp4AudioTracks.UNKNOWN -> unknown.add(media)
                    else -> Unit
                }
            }
        unknown.forEach { media ->
            if (tryDownload(media)) return
        }
        throw failure
    }

    private suspend fun fetch(
        original: ResolvedMedia,
        output: File,
        progress: suspend (Long, Long) -> Unit,
        visited: MutableSet<String>,
        depth: Int,
        mediaOnly: Boolean,
    ) {
        val initial = validate(original.url)
        var url = initial
        // The link itself is at depth 0, and each page or platform hop adds 1, so anything deeper
        // than 2 fails. visited.add returns false for a URL already tried in this chain, which
        // stops a page that links to itself.
        if (depth > 2 || !visited.add(url.toString())) throw MediaLinkFailure(R.string.media_link_unavailable)
        // Each redirect uses one of the six iterations. If six answers are all redirects, the loop
        // ends and the throw after it reports unavailable.
        repeat(6) {
            currentCoroutineContext().ensureActive()
            val call = client.newCall(request(url, original, initial).build())
            try {
                call.execute().use { response ->
                    if (response.code in setOf(301, 302, 303, 307, 308)) {
                        // Location is resolved against the current URL. A missing or unresolvable
                        // Location becomes an empty string, which validate rejects.
                        url = validate(url.resolve(response.header("Location").orEmpty())?.toString().orEmpty())
                        return@repeat
                    }
                    if (!response.isSuccessful) throw MediaLinkFailure(R.string.media_link_unavailable)
                    if (response.code == 206) {
                        val range = Regex("""bytes 0-(\d+)/(\d+)""")
                            .matchEntire(response.header("Content-Range").orEmpty())
                        if (range == null || range.groupValues[1].toLong() + 1L != range.groupValues[2].toLong()) {
                            throw MediaLinkFailure(R.string.media_link_unavailable)
                        }
                    }
                    val body = response.body ?: throw MediaLinkFailure(R.string.media_link_unavailable)
                    val type = body.contentType()?.toString().orEmpty().lowercase(Locale.ROOT)
                    if (type.contains("text/html") || type.contains("application/xhtml")) {
                        // A declared length over 1,000,000 is refused before reading. An unknown
                        // length (-1) passes and is capped by the loop below.
                        if (mediaOnly || body.contentLength() > MAX_PAGE_BYTES) {
                            throw MediaLinkFailure(R.string.media_link_unavailable)
                        }
                        val bytes = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        // Reading stops at end of stream or once more than the limit is held. Any
                        // overshoot of up to one buffer shows up as a size over the limit and is
                        // rejected right after the loop.
                        body.byteStream().use { input ->
                            while (bytes.size() <= MAX_PAGE_BYTES) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                bytes.write(buffer, 0, read)
                            }
                        }
                        if (bytes.size() > MAX_PAGE_BYTES) throw MediaLinkFailure(R.string.media_link_unavailable)
                        val charset = body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                        val html = String(bytes.toByteArray(), charset)
                        // Matches the bare domain or any subdomain.
                        val bilibili = url.host == "bilibili.com" || url.host.endsWith(".bilibili.com")
                        // Non-Bilibili pages, and Bilibili pages without the state marker, take
                        // the generic path of scanning the HTML.
                        if (!bilibili || !html.contains(BILIBILI_STATE)) {
                            val referer = when {
                                bilibili -> BILIBILI_REFERER
                                else -> url.toString()
                            }
                            // Candidates share this call's visited set and are tried in order. The
                            // return inside is a non-local return from fetch, so the finally below
                            // still cancels the call.
                            var pageFailure = MediaLinkFailure(R.string.media_link_unavailable)
                            mediaUrls(html, url).forEach { candidate ->
                                try {
                                    fetch(ResolvedMedia(candidate, referer), output, progress, visited, depth + 1, false)
                                    return
                                } catch (error: MediaLinkFailure) {
                                    if (error.resource == R.string.media_link_too_large) pageFailure = error
                                    // Try the next page-exposed candidate.
                                    output.delete()
                                }
                            }
                            // Only hosts accepted by PlatformMediaResolver.platform get the
                            // fallback, and only when a Context was supplied.
                            val fallbackContext = context ?: throw pageFailure
                            if (!PlatformMediaResolver.platform(url)) {
                                throw pageFailure
                            }
                            try {
                                val fallback = PlatformMediaResolver.resolve(fallbackContext, url)
                                fetchPlatformMedia(listOf(fallback), output, progress, visited, depth + 1)
                            } catch (error: MediaLinkFailure) {
                                throw if (error.resource == R.string.media_link_unavailable) pageFailure else error
                            }
                            return
                        }
                        fetchBilibili(html, url, output, progress, visited, depth + 1)
                        return
                    }
                    // Other text types and HLS or DASH manifests are refused, because this code
                    // saves only a single response body.
                    if (type.startsWith("text/") || "mpegurl" in type || "dash+xml" in type) {
                        throw MediaLinkFailure(R.string.media_link_unavailable)
                    }
                    val length = body.contentLength()
                    // The declared length is checked up front. An unknown length (-1) passes and
                    // is checked while streaming.
                    if (length > MAX_BYTES) throw MediaLinkFailure(R.string.media_link_too_large)
                    var loaded = 0L
                    var reported = 0L
                    val buffer = ByteArray(65536)
                    body.byteStream().use { input ->
                        output.outputStream().buffered().use { sink ->
                            while (true) {
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                loaded += read
                                if (loaded > MAX_BYTES) throw MediaLinkFailure(R.string.media_link_too_large)
                                // Stops once the output's volume has less than 64,000,000 bytes
                                // free, and reports it as too large.
                                if (output.parentFile!!.usableSpace < 64_000_000L) {
                                    throw MediaLinkFailure(R.string.media_link_too_large)
                                }
                                sink.write(buffer, 0, read)
                                // Progress is throttled to about every 512,000 bytes. With full
                                // 65,536-byte reads, the first report comes after the eighth read,
                                // at 524,288 bytes, because seven reads give only 458,752.
                                if (loaded - reported >= 512_000L) {
                                    progress(loaded, length)
                                    reported = loaded
                                }
                            }
                        }
                    }
                    // An empty body fails. When the length is known, a body shorter or longer than
                    // declared also fails, so a truncated transfer is never renamed into place.
                    if (loaded == 0L || (length >= 0L && loaded != length)) {
                        throw MediaLinkFailure(R.string.media_link_unavailable)
                    }
                    progress(loaded, length)
                    return
                }
            } finally {
                // use has already closed the response. cancel still runs on every exit path,
                // including returns and throws from inside.
                call.cancel()
            }
        }
        throw MediaLinkFailure(R.string.media_link_unavailable)
    }

    /**
     * Reads the page's initial state, picks the part from ?p=, and asks the player API twice. The
     * first request is for DASH (fnval=16), trying its audio streams or else that response's
     * progressive URLs. The second is for the html5 progressive variant with a mobile referer.
     */
    private suspend fun fetchBilibili(
        html: String,
        page: HttpUrl,
        output: File,
        progress: suspend (Long, Long) -> Unit,
        visited: MutableSet<String>,
        depth: Int,
    ) {
        var failure = MediaLinkFailure(R.string.media_link_unavailable)
        // Tries up to 8 distinct URLs as media only, each with a copy of visited, and deletes the
        // output after each failure.
        suspend fun download(candidates: List<String>, referer: String): Boolean {
            candidates.distinct().take(8).forEach { candidate ->
                try {
                    fetch(ResolvedMedia(candidate, referer), output, progress, visited.toMutableSet(), depth, true)
                    return true
                } catch (error: MediaLinkFailure) {
                    if (error.resource == R.string.media_link_too_large) failure = error
                } catch (_: IOException) {
                    currentCoroutineContext().ensureActive()
                }
                output.delete()
            }
            return false
        }
        val state = runCatching {
            // JSONTokener reads exactly one value and ignores the script text that follows. A
            // parse error or a non-object gives null.
            JSONTokener(html.substringAfter(BILIBILI_STATE)).nextValue() as? JSONObject
        }.getOrNull()
        val video = state?.optJSONObject("video")
            ?.optJSONObject("viewInfo")
            ?: throw MediaLinkFailure(R.string.media_link_unavailable)
        // Parts are 1-based. ?p=3 selects pages[2], while a missing, non-numeric or zero p selects
        // part 1.
        val index = ((page.queryParameter("p")?.toIntOrNull() ?: 1).coerceAtLeast(1))
        // The video's own cid is used only for part 1. Any other part missing from pages gives 0
        // and fails below.
        val cid = video.optJSONArray("pages")
            ?.optJSONObject(index - 1)
            ?.optLong("cid")
            ?: if (index == 1) video.optLong("cid") else 0L
        val bvid = video.optString("bvid")
        // bvid is put straight into the API URL, so it must match this pattern.
        if (cid <= 0L || !Regex("BV[A-Za-z0-9]+").matches(bvid)) {
            throw MediaLinkFailure(R.string.media_link_unavailable)
        }
        val play = "https://api.bilibili.com/x/player/playurl?bvid=$bvid&cid=$cid&qn=16"
        currentCoroutineContext().ensureActive()
        val dash = bilibiliPlayInfo("$play&fnval=16&fourk=0", BILIBILI_REFERER)
        // Collects each stream's baseUrl, or base_url when that is blank.
        val audioUrls = dash?.optJSONObject("dash")?.optJSONArray("audio")?.let { streams ->
            buildList<String> {
                for (position in 0 until streams.length()) {
                    streams.optJSONObject(position)?.let { stream ->
                        (stream.optString("baseUrl").takeIf(String::isNotBlank)
                            ?: stream.optString("base_url").takeIf(String::isNotBlank))?.let { add(it) }
                    }
                }
            }
        }
        // If the DASH answer lists no audio URLs, the progressive URLs from that same answer are
        // tried instead.
        if (download(audioUrls?.takeIf(List<String>::isNotEmpty) ?: bilibiliProgressiveUrls(dash), BILIBILI_REFERER)) return

        currentCoroutineContext().ensureActive()
        val mobileReferer = "https://m.bilibili.com/video/$bvid"
        val progressive = bilibiliPlayInfo("$play&fnval=0&platform=html5", mobileReferer)
        // failure may carry media_link_too_large from any attempt in either round.
        if (!download(bilibiliProgressiveUrls(progressive), mobileReferer)) throw failure
    }

    /**
     * Yields the primary url followed by backup_url entries. A response split into several
     * segments yields nothing.
     */
    private fun bilibiliProgressiveUrls(data: JSONObject?): List<String> {
        val durl = data?.optJSONArray("durl") ?: return emptyList()
        if (durl.length() != 1) return emptyList()
        val item = durl.optJSONObject(0) ?: return emptyList()
        return listOfNotNull(item.optString("url").takeIf(String::isNotBlank)) +
            item.optJSONArray("backup_url").toStringList()
    }

    /**
     * Returns the "data" object of the API's JSON, or null for a non-2xx status, no body, a body
     * over 1,000,000 bytes, or an IO or JSON error.
     */
    private fun bilibiliPlayInfo(url: String, referer: String): JSONObject? {
        val parsed = validate(url)
        val call = client.newCall(
            request(parsed, ResolvedMedia(url, referer), parsed).build(),
        )
        return try {
            call.execute().use { response ->
                if (!response.isSuccessful) return null
                val source = response.body?.source() ?: return null
                // Buffering one byte past the limit is enough to detect an oversized body without
                // reading all of it.
                source.request(MAX_PAGE_BYTES + 1)
                if (source.buffer.size > MAX_PAGE_BYTES) return null
                JSONObject(source.readUtf8()).optJSONObject("data")
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        } finally {
            call.cancel()
        }
    }

    companion object {
        /**
         * 2,000,000,000 bytes, about 1.86 GiB.
         */
        const val MAX_BYTES = 2_000_000_000L
        private const val MAX_PAGE_BYTES = 1_000_000L
        private const val MAX_PLATFORM_CANDIDATES = 8
        /**
         * 128 KiB.
         */
        private const val TRACK_PROBE_BYTES = 131_072L
        private const val BILIBILI_STATE = "window.__INITIAL_STATE__="
        private const val BILIBILI_REFERER = "https://www.bilibili.com/"

        /**
         * toHttpUrlOrNull accepts only http and https. This check runs on every hop, so a redirect
         * to any other scheme, or to a URL with user info, fails as unavailable.
         */
        fun validate(url: String): HttpUrl {
            val parsed = url.toHttpUrlOrNull()
            if (parsed == null || parsed.username.isNotEmpty() || parsed.password.isNotEmpty()) {
                throw MediaLinkFailure(R.string.media_link_unavailable)
            }
            return parsed
        }

        /**
         * Undoes only this fixed set of entities and JSON-escaped slashes, not general HTML entity
         * decoding.
         */
        private fun decode(value: String): String = value
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&#x2F;", "/", ignoreCase = true)
            .replace("""\/""", "/")

        /**
         * Collects src from audio, video and source tags, content from og:audio and og:video meta
         * tags, and contentUrl from JSON-LD. Each value is resolved against base, values with user
         * info are dropped, and duplicates are removed keeping first order, for at most 12
         * results.
         */
        fun mediaUrls(html: String, base: HttpUrl): List<String> {
            val tagPattern = Regex("""<(audio|video|source|meta)\b[^>]*>""", RegexOption.IGNORE_CASE)
            // Groups 2 to 4 hold the double-quoted, single-quoted or bare value. Taking the first
            // non-empty one picks whichever form matched, and associate keeps the last of any
            // repeated attribute.
            val attributePattern = Regex("""([\w:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""")
            val raw = buildList<String> {
                tagPattern.findAll(html).forEach { tag ->
                    val attributes = attributePattern.findAll(tag.value).associate { attribute ->
                        attribute.groupValues[1].lowercase(Locale.ROOT) to decode(
                            attribute.groupValues.drop(2).firstOrNull(String::isNotEmpty).orEmpty(),
                        )
                    }
                    if (!tag.groupValues[1].equals("meta", ignoreCase = true)) {
                        attributes["src"]?.let { add(it) }
                    } else {
                        // property takes precedence over name.
                        val key = attributes["property"] ?: attributes["name"].orEmpty()
                        if (key.lowercase(Locale.ROOT) in setOf(
                                "og:audio", "og:audio:url", "og:audio:secure_url",
                                "og:video", "og:video:url", "og:video:secure_url",
                            )
                        ) {
                            attributes["content"]?.let { add(it) }
                        }
                    }
                }
                Regex(
                    """<script\b[^>]*type\s*=\s*['"]application/ld\+json['"][^>]*>(.*?)</script>""",
                    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
                ).findAll(html).forEach { script ->
                    runCatching { visit(JSONTokener(script.groupValues[1]).nextValue()) }
                }
            }
            // Values that cannot be resolved against base give null and are dropped.
            return raw.mapNotNull { value ->
                base.resolve(decode(value))?.takeIf { it.username.isEmpty() && it.password.isEmpty() }?.toString()
            }.distinct().take(12)
        }

        /**
         * Walks arrays and objects recursively and ignores scalars. A matching VideoObject or
         * AudioObject still has its children visited, so nested objects are found too.
         */
        private fun MutableList<String>.visit(value: Any?) {
            when (value) {
                is JSONArray -> for (index in 0 until value.length()) visit(value.opt(index))
                is JSONObject -> {
                    if (value.optString("@type") in setOf("VideoObject", "AudioObject")) {
                        value.optString("contentUrl").takeIf(String::isNotBlank)?.let { add(it) }
                    }
                    val keys = value.keys()
                    while (keys.hasNext()) visit(value.opt(keys.next()))
                }
            }
        }
    }
}
