/*
 * Turns a shared video page link on a few short-video hosts into a direct media URL by loading the
 * page in a nearly invisible WebView and collecting candidate addresses. resolve drives the flow:
 * playerUrl picks the page to load, the WebViewClient records vod requests that pass
 * mediaCandidate, and a once-a-second script poll feeds the page's render JSON through
 * renderedUrls and douyinDetailUrls. All candidates go into one shared list. Once it is non-empty,
 * the first audio stream (or else the first entry) is returned with the latest page URL, its
 * cookies and the user agent. The finally block tears down the WebView however resolve ends.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.UserAgentMetadata
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import org.json.JSONTokener

object PlatformMediaResolver {
    internal var debugPreview = false

    const val MOBILE_UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/130.0.0.0 Mobile Safari/537.36"
    private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
        "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

    /**
     * Held weakly so this singleton does not keep an Activity alive. When it is set and still
     * live, resolve builds the WebView with it and attaches the view under its content.
     */
    internal var activity: WeakReference<Activity>? = null

    fun platform(url: HttpUrl): Boolean = listOf(
        "douyin.com",
        "toutiao.com",
        "b23.tv",
        "bilibili.com",
        "iesdouyin.com"
    ).any { url.host == it || url.host.endsWith(".$it") }

    /**
     * Accepts only parseable http(s) URLs on a subdomain of either vod host. The path must contain
     * /video/tos/, or the mime_type query must be video_mp4 or audio_mp4.
     */
    internal fun mediaCandidate(value: String): Boolean {
        val url = value.toHttpUrlOrNull() ?: return false
        return (url.host.endsWith(".douyinvod.com") || url.host.endsWith(".toutiaovod.com")) &&
            (url.encodedPath.contains("/video/tos/") ||
                url.queryParameter("mime_type") in setOf("video_mp4", "audio_mp4"))
    }

    /**
     * Returns the digits from a path such as /video/123/ or /share/video/123 on the douyin hosts.
     * The vid query is a fallback only on open.douyin.com and only when it is all digits, so
     * vid=abc gives null.
     */
    fun douyinVideoId(page: HttpUrl): String? {
        if (!page.host.let {
                it == "douyin.com" || it.endsWith(".douyin.com") ||
                    it == "iesdouyin.com" || it.endsWith(".iesdouyin.com")
            }
        ) return null
        Regex("""/(?:share/)?video/(\d+)(?:/|$)""").find(page.encodedPath)?.let {
            return it.groupValues[1]
        }
        val vid = page.queryParameter("vid") ?: return null
        return vid.takeIf { page.host == "open.douyin.com" && vid.matches(Regex("""\d+""")) }
    }

    fun playerUrl(page: HttpUrl): String = douyinVideoId(page)?.let {
        "https://open.douyin.com/player/video?vid=$it&autoplay=0"
    } ?: if (page.host == "toutiao.com" || page.host.endsWith(".toutiao.com")) {
        "https://www.toutiao.com${page.encodedPath}"
    } else page.toString()

    /**
     * Reads aweme_detail.video.play_addr.url_list only when aweme_id equals expectedId, so a
     * detail block for another video yields nothing. Missing entries come back from optString as
     * empty strings, which the scheme filter drops.
     */
    fun douyinDetailUrls(json: JSONObject, expectedId: String): List<String> {
        val detail = json.optJSONObject("aweme_detail") ?: return emptyList()
        if (detail.optString("aweme_id") != expectedId) return emptyList()
        val array = detail.optJSONObject("video")?.optJSONObject("play_addr")
            ?.optJSONArray("url_list") ?: return emptyList()
        return (0 until array.length()).map { array.optString(it) }
            .filter { it.startsWith("https://") || it.startsWith("http://") }
    }

    fun renderedUrls(text: String, page: HttpUrl): List<String> {
        // The text is URL-decoded before parsing. Plus signs are first escaped to %2B so
        // URLDecoder keeps them literal instead of turning them into spaces. Any decode or JSON
        // error returns an empty list.
        val root = runCatching {
            JSONObject(URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"))
        }.getOrElse { return emptyList() }
        if (root.has("aweme_detail")) {
            val expected = douyinVideoId(page) ?: ""
            return douyinDetailUrls(root, expected)
        }
        // Toutiao pages keep the video under data.initialVideo. Other pages use the first item of
        // loaderData's videoInfoRes.item_list.
        val video = if (page.host.endsWith("toutiao.com")) {
            root.optJSONObject("data")?.optJSONObject("initialVideo")
        } else {
            root.optJSONObject("loaderData")?.optJSONObject("video_(id)/page")
                ?.optJSONObject("videoInfoRes")?.optJSONArray("item_list")?.optJSONObject(0)
        }
        val result = ArrayList<String>()
        if (page.host.endsWith("toutiao.com")) {
            // videoPlayInfo may be a nested object or a JSON string. A string is parsed again, and
            // a parse failure leaves info null and the result empty.
            val rawInfo = video?.opt("videoPlayInfo") ?: return emptyList()
            val info = if (rawInfo is JSONObject) rawInfo else runCatching {
                JSONObject(rawInfo.toString())
            }.getOrNull()
            info?.optJSONArray("video_list")?.let { list ->
                for (index in 0 until list.length()) {
                    list.optJSONObject(index)?.optString("main_url")?.takeIf {
                        it.startsWith("http")
                    }?.let(result::add)
                }
            }
            return result
        }
        // A missing link anywhere in this chain returns an empty list. Entries not starting with
        // http are dropped.
        val urls = video?.optJSONObject("video")?.optJSONObject("play_addr")
            ?.optJSONArray("url_list") ?: return emptyList()
        return (0 until urls.length()).map { urls.optString(it) }.filter { it.startsWith("http") }
    }

    /**
     * Runs on the main thread because the WebView must be created and driven there. Main.immediate
     * skips a redispatch when the caller is already on it. It either returns after the first poll
     * that sees candidates or throws MediaLinkFailure after 120 empty polls.
     */
    suspend fun resolve(context: Context, initial: HttpUrl): ResolvedMedia =
        withContext(Dispatchers.Main.immediate) {
            val candidates = CopyOnWriteArrayList<String>()
            // A finishing or destroyed Activity is ignored. The passed context is then used and
            // the WebView is never attached to a window.
            val current = activity?.get()?.takeUnless { it.isFinishing || it.isDestroyed }
            val webContext = current ?: context
            val webView = WebView(webContext)
            val host = current?.findViewById<ViewGroup>(android.R.id.content)
            // The screen size is used below to measure and lay out the WebView by hand, since it
            // may have no parent to size it.
            val width = context.resources.displayMetrics.widthPixels
            val height = context.resources.displayMetrics.heightPixels
            // Updated by onPageStarted, so after redirects it holds the latest page. It is what
            // renderedUrls parses against and what the result reports.
            var page = initial.toString()
            val direct = playerUrl(initial)
            // Douyin links keep the default mobile WebView user agent. Every other platform gets
            // the desktop one.
            val isDouyin = douyinVideoId(initial) != null
            try {
                // Nearly transparent, unfocusable and hidden from accessibility. It is inserted at
                // index 0, behind the Activity's existing content.
                webView.alpha = 0.01f
                webView.isFocusable = false
                webView.importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                host?.addView(webView, 0, ViewGroup.LayoutParams(-1, -1))
                webView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    if (!isDouyin) {
                        // The version in DESKTOP_UA is replaced by the installed WebView package
                        // version. If that is unknown, the built-in version string stays.
                        userAgentString = DESKTOP_UA.replace(
                            "130.0.0.0",
                            WebView.getCurrentWebViewPackage()?.versionName ?: "130.0.0.0"
                        )
                    }
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    mediaPlaybackRequiresUserGesture = false
                    allowFileAccess = false
                    allowContentAccess = false
                    setSupportMultipleWindows(false)
                }
                // Client hints are rewritten to agree with the desktop user agent. The Android
                // WebView brand is removed, and the platform fields describe a 64-bit x86 Windows
                // desktop.
                if (!isDouyin && WebViewFeature.isFeatureSupported(WebViewFeature.USER_AGENT_METADATA)) {
                    val metadata = WebSettingsCompat.getUserAgentMetadata(webView.settings)
                    WebSettingsCompat.setUserAgentMetadata(webView.settings,
                        UserAgentMetadata.Builder()
                            .setBrandVersionList(metadata.brandVersionList.filterNot {
                                it.brand == "Android WebView"
                            })
                            .setFullVersion(WebView.getCurrentWebViewPackage()?.versionName)
                            .setMobile(false)
                            .setPlatform("Windows")
                            .setPlatformVersion("10.0.0")
                            .setArchitecture("x86")
                            .setBitness(64)
                            .setModel("")
                            .build())
                }
                // The cookies for the chosen media URL are read back from this same CookieManager
                // at the end.
                CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
                val documentStart = WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT
                )
                // Where supported, MediaPageObserver.script is injected before any page script on
                // the three listed origins. Otherwise onPageStarted evaluates it for douyin URLs,
                // which happens later than document start.
                if (documentStart) {
                    WebViewCompat.addDocumentStartJavaScript(
                        webView,
                        MediaPageObserver.script,
                        setOf(
                            "https://open.douyin.com",
                            "https://www.douyin.com",
                            "https://www.iesdouyin.com"
                        )
                    )
                }
                webView.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView, request: WebResourceRequest
                    ): Boolean {
                        // Returning true blocks the navigation, so unparseable URLs and any host
                        // outside platform never load in this WebView.
                        val url = runCatching { request.url.toString().toHttpUrl() }.getOrNull()
                            ?: return true
                        return !platform(url)
                    }

                    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                        page = url
                        if (!documentStart && url.contains("douyin.com")) {
                            view.evaluateJavascript(MediaPageObserver.script, null)
                        }
                    }

                    // Runs off the main thread, which is why candidates is a CopyOnWriteArrayList.
                    // Returning null lets every request proceed normally.
                    override fun shouldInterceptRequest(
                        view: WebView, request: WebResourceRequest
                    ): WebResourceResponse? {
                        val url = request.url.toString()
                        if (mediaCandidate(url)) candidates.addIfAbsent(request.url.toString())
                        return null
                    }
                }
                // Gives the WebView a full-screen size even when it has no parent, so the page
                // lays out and the player renders.
                webView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                )
                webView.layout(0, 0, width, height)
                webView.loadUrl(direct)
                // The evaluateJavascript callback arrives asynchronously on the main thread, so
                // its results may only be seen by the isNotEmpty check of a later iteration.
                repeat(120) {
                    delay(1_000)
                    // Starts the muted video and reports the render data plus any vod URLs seen so far.
                    webView.evaluateJavascript(
                        "(function(){var v=document.querySelector('video');if(v){v.muted=true;v.play().catch(function(){});}var s=document.getElementById('RENDER_DATA');return JSON.stringify({render:window.__jiyiPublicMedia||(s?s.textContent.slice(0,500000):''),media:[v?v.currentSrc||v.src:''].concat(performance.getEntriesByType('resource').map(function(e){return e.name;})).filter(function(u){return u.indexOf('douyinvod.com')>=0||u.indexOf('toutiaovod.com')>=0;}).slice(0,30)});})()"
                    ) { raw ->
                        runCatching {
                            // The callback gets the script's return value JSON-encoded as a quoted
                            // string. JSONTokener unwraps it to the inner JSON text, and a
                            // non-string value falls back to an empty object. runCatching swallows
                            // failures so one bad poll does not end the loop.
                            val state = JSONObject(JSONTokener(raw).nextValue() as? String ?: "{}")
                            renderedUrls(state.optString("render"), page.toHttpUrl())
                                .forEach(candidates::addIfAbsent)
                            state.optJSONArray("media")?.toStringList()
                                ?.filter(::mediaCandidate)
                                ?.forEach(candidates::addIfAbsent)
                        }
                    }
                    if (candidates.isNotEmpty()) {
                        // Waits two more seconds so further requests can still be recorded. An
                        // audio_mp4 URL is then preferred. For example, candidates [a video_mp4
                        // URL, an audio_mp4 URL] return the second.
                        delay(2_000)
                        val audio = candidates.firstOrNull { url ->
                            Uri.parse(url).getQueryParameter("mime_type") == "audio_mp4"
                        }
                        val media = audio ?: candidates.first()
                        // getCookie may return null when no cookie is stored, which becomes an
                        // empty string.
                        val value = CookieManager.getInstance().getCookie(media).orEmpty()
                        return@withContext ResolvedMedia(
                            media,
                            page,
                            value,
                            webView.settings.userAgentString
                        )
                    }
                }
                // Reached only after all 120 polls found no candidate.
                throw MediaLinkFailure(R.string.media_link_unavailable)
            } finally {
                // Stops loading, detaches the view and swaps in a plain WebViewClient so the
                // capturing client is no longer attached before destroy. This runs on success, on
                // failure and on cancellation.
                webView.stopLoading()
                host?.removeView(webView)
                webView.webViewClient = WebViewClient()
                webView.destroy()
            }
        }
}
