package cn.draridex.jiyi

import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.security.MessageDigest
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Lowercase suffixes compared with the text after the last dot of a display name, used only when
 * no audio or video MIME type is available.
 */
private val mediaExtensions = setOf(
    "wav",
    "mp3",
    "m4a",
    "aac",
    "ogg",
    "opus",
    "flac",
    "amr",
    "3gp",
    "3g2",
    "mp4",
    "mov",
    "m4v",
    "webm",
    "mkv",
    "avi",
    "mpeg",
    "mpg",
    "ts",
)

internal fun Intent.hasShareAction(): Boolean =
    action == Intent.ACTION_SEND || action == Intent.ACTION_SEND_MULTIPLE || action == Intent.ACTION_VIEW

/**
 * For SEND actions any payload counts, including plain text without a link. VIEW needs a content
 * URI or a supported link.
 */
fun isIncomingShareAction(
    action: String?,
    flags: Int,
    hasContentUri: Boolean,
    hasSupportedMediaLink: Boolean,
    restoredFromState: Boolean = false,
    hasSharePayload: Boolean = hasContentUri || hasSupportedMediaLink,
): Boolean {
    // A restored activity or a relaunch from recents never counts as a share, so reopening the
    // screen does not replay an old share.
    if (restoredFromState || flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return false
    return when (action) {
        Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> hasSharePayload
        Intent.ACTION_VIEW -> hasContentUri || hasSupportedMediaLink
        else -> false
    }
}

private fun Intent.rawStreamUris(): List<Uri> = when (action) {
    Intent.ACTION_SEND -> listOfNotNull(getParcelableExtra(Intent.EXTRA_STREAM))
    Intent.ACTION_SEND_MULTIPLE -> getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
    Intent.ACTION_VIEW -> listOfNotNull(getParcelableExtra(Intent.EXTRA_STREAM))
    else -> emptyList()
}

internal fun Intent.rawStreamStrings(): List<String> = rawStreamUris().map { it.toString() }

/**
 * Collects text candidates in this order: EXTRA_TEXT (the list form for SEND_MULTIPLE), each clip
 * item's text and then its URI, and finally dataString. Duplicates are kept.
 */
internal fun Intent.rawTextStrings(): List<String> = buildList {
    if (action == Intent.ACTION_SEND_MULTIPLE) {
        getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)?.forEach { add(it.toString()) }
    } else {
        getCharSequenceExtra(Intent.EXTRA_TEXT)?.let { add(it.toString()) }
    }
    clipData?.let { clip ->
        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)
            item.text?.toString()?.let(::add)
            item.uri?.toString()?.let(::add)
        }
    }
    dataString?.let(::add)
}

/**
 * True when any source holds something, even a non-content URI or text with no link. It serves as
 * the SEND payload test and the p= diagnostic flag.
 */
private fun Intent.hasAnySharePayload(): Boolean =
    !dataString.isNullOrBlank() || data != null ||
        (clipData?.itemCount ?: 0) > 0 || rawStreamUris().isNotEmpty() || rawTextStrings().isNotEmpty()

fun Intent.hasShareActionForDiagnostics(): Boolean = hasShareAction()

/**
 * A small summary that describes only the intent shape and counts derived from the share pipeline,
 * never URI text, URL segments, or MIME payloads.
 */
fun shareIntentDiagnosticCode(
    source: String,
    intent: Intent,
    restored: Boolean,
    consumed: Boolean,
): String {
    val actionCode = when (intent.action) {
        Intent.ACTION_SEND -> "send"
        Intent.ACTION_SEND_MULTIPLE -> "sendm"
        Intent.ACTION_VIEW -> "view"
        else -> "other"
    }
    // The counts come from the raw helpers, so they show what was found even when the intent was
    // restored or already consumed.
    val uriCount = sharedContentUrisRaw(intent).size
    val linkCount = sharedMediaLinksRaw(intent).size
    val hasPayload = if (intent.hasAnySharePayload()) 1 else 0
    val history = if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) 1 else 0
    val restoredFlag = if (restored) 1 else 0
    val consumedFlag = if (consumed) 1 else 0
    return "$source:$actionCode:u=$uriCount:l=$linkCount:p=$hasPayload:h=$history:r=$restoredFlag:c=$consumedFlag"
}

/**
 * MIME values are reduced to a short alphanumeric top-level type instead of copying arbitrary strings.
 */
fun shareUnavailableDiagnosticCode(intent: Intent): String {
    val actionCode = when (intent.action) {
        Intent.ACTION_SEND -> "send"
        Intent.ACTION_SEND_MULTIPLE -> "sendm"
        Intent.ACTION_VIEW -> "view"
        else -> "other"
    }
    val typeCode = intent.type
        ?.substringBefore('/')
        ?.lowercase(Locale.ROOT)
        ?.filter(Char::isLetterOrDigit)
        ?.take(12)
        ?.ifEmpty { "none" }
        ?: "none"
    val hasPayload = if (intent.hasAnySharePayload()) 1 else 0
    return "$actionCode:t=$typeCode:p=$hasPayload"
}

fun shareIntentFingerprint(
    taskId: Int,
    action: String?,
    type: String?,
    data: String?,
    streams: List<String>,
    texts: List<String>,
): String {
    val digest = MessageDigest.getInstance("SHA-256")
    fun part(value: String) {
        digest.update(value.toByteArray())
        // The zero byte ends each part, so ("ab", "c") and ("a", "bc") give different digests.
        digest.update(0.toByte())
    }
    part(taskId.toString())
    part(action.orEmpty())
    part(type.orEmpty())
    part(data.orEmpty())
    streams.forEach(::part)
    texts.forEach(::part)
    // Keeps 24 hex characters, the first 12 digest bytes, after the taskId prefix, for example
    // "7:" followed by the hash.
    return "$taskId:" + digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(24)
}

fun Intent.isContentShare(restoredFromState: Boolean = false): Boolean =
    isIncomingShareAction(action, flags, sharedContentUrisRaw(this).isNotEmpty(), sharedMediaLinksRaw(this).isNotEmpty(), restoredFromState, hasAnySharePayload())

private fun sharedContentUrisRaw(intent: Intent): List<Uri> {
    if (!intent.hasShareAction()) return emptyList()
    // Each fallback applies only when the previous source is empty: stream extras, then clip item
    // URIs, then data. The scheme filter runs afterward, so extras holding only file URIs prevent
    // the clip data from being checked.
    val fromExtras = intent.rawStreamUris().ifEmpty {
        intent.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri }.filterNotNull() }.orEmpty()
    }.ifEmpty { listOfNotNull(intent.data) }
    // Only content:// URIs are accepted.
    return fromExtras.filter { it.scheme == ContentResolver.SCHEME_CONTENT }.distinct()
}

fun sharedContentUris(intent: Intent): List<Uri> =
    if (intent.isContentShare()) sharedContentUrisRaw(intent) else emptyList()

fun String?.isAudioOrVideoMime(): Boolean =
    this?.startsWith("audio/", ignoreCase = true) == true ||
        this?.startsWith("video/", ignoreCase = true) == true

/**
 * Checks the declared type first, then the resolver's type, then the display name; "Song.MP3"
 * matches through "mp3". Exceptions from the provider or the cursor give false.
 */
fun isSharedMediaUri(uri: Uri, declaredType: String?, resolver: ContentResolver): Boolean {
    if (declaredType.isAudioOrVideoMime()) return true
    if (runCatching { resolver.getType(uri) }.getOrNull().isAudioOrVideoMime()) return true
    // When the provider withholds a MIME type, use only a display name with a known media extension.
    return runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            cursor.moveToFirst() && cursor.getString(0).substringAfterLast('.').lowercase(Locale.ROOT) in mediaExtensions
        }
    }.getOrNull() ?: false
}

private fun sharedMediaLinksRaw(intent: Intent): List<String> {
    if (!intent.hasShareAction()) return emptyList()
    // All text candidates are joined with newlines and parsed as a single text.
    return supportedSharedMediaLinks(intent.rawTextStrings().joinToString("\n"))
}

fun sharedMediaLinks(intent: Intent): List<String> =
    if (intent.isContentShare()) sharedMediaLinksRaw(intent) else emptyList()

/**
 * Drops URLs that carry a username or password, or that are not on a supported platform.
 */
fun supportedSharedMediaLinks(text: String): List<String> = MediaLinkRequest.urls(text).mapNotNull { value ->
    val http = value.toHttpUrlOrNull() ?: return@mapNotNull null
    if (http.username.isNotEmpty() || http.password.isNotEmpty() ||
        !PlatformMediaResolver.platform(http)
    ) return@mapNotNull null
    // Keep the URL and query but drop the fragment.
    http.newBuilder().fragment(null).build().toString()
}.distinct()

fun pastedMediaLinks(context: Context): List<String> {
    val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip ?: return emptyList()
    val raw = List(clip.itemCount) { index ->
        val item = clip.getItemAt(index)
        // Each clip item contributes its text, or its URI only when the text is null.
        item.text?.toString() ?: item.uri?.toString()
    }.filterNotNull().joinToString("\n")
    return supportedSharedMediaLinks(raw)
}
