/*
 * Validates transcription language tags against a fixed list and stores the chosen tag in
 * account-scoped private preferences.
 */
package cn.draridex.jiyi

import android.content.Context

object TranscriptionLanguage {
    val supported = listOf("", "en", "ja", "ko", "id", "fil", "ms", "th", "fr", "de", "es", "pt", "ar")
    fun read(context: Context): String = ""
    fun save(context: Context, value: String) {
        val saved = context.getSharedPreferences(AccountSession.scopedName(context, "transcription-options"), Context.MODE_PRIVATE).edit()
            .putString("language", normalize(value)).commit()
        // commit writes synchronously; a failed write makes check throw IllegalStateException.
        check(saved)
    }
    fun normalize(value: String) = if (value in supported) value else ""
}
