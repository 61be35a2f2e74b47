/*
 * A media URL with optional request headers; declaresAudio is true only when the URL parses and
 * its mime_type parameter is audio_mp4.
 */
package cn.draridex.jiyi

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

data class ResolvedMedia(
    val url: String,
    val referer: String = "",
    val cookie: String = "",
    val userAgent: String = "",
) {
    val declaresAudio: Boolean
        get() = url.toHttpUrlOrNull()?.queryParameter("mime_type") == "audio_mp4"
}
