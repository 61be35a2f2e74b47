/*
 * Models one published update and vets it: validate checks the version fields and the download
 * link, validateDownload adds hash and size checks, notes picks localized text, and mandatory and
 * available compare an installed code.
 */
package cn.draridex.jiyi

import java.net.URI

data class AppRelease(
    val version: String,
    val versionCode: Int,
    val minimumCode: Int,
    val url: String,
    val notes: String,
    val sha256: String = "",
    val sizeBytes: Long = 0,
    val notesByLanguage: Map<String, String> = emptyMap()
) {
    fun validate(allowedHost: String = AppRegionConfig.allowedDownloadHost): AppRelease {
        require(version.isNotBlank() && version.length <= 80 && versionCode > 0)
        // The minimum code must be positive and never exceed the advertised release.
        require(minimumCode in 1..versionCode)
        val parsed = URI(url)
        // A blank configured host rejects every release, since the URL host must also equal it.
        require(parsed.scheme == "https" && parsed.host == allowedHost && allowedHost.isNotBlank())
        require(parsed.port == -1 || parsed.port == 443)
        require(parsed.userInfo == null && parsed.fragment == null)
        require(parsed.path.let {
            it.startsWith("/downloads/") && it.endsWith(".apk") && !it.contains("..")
        })
        require(notes.length <= 8000 && notesByLanguage.values.all { it.length <= 8000 })
        return this
    }

    fun validateDownload(): AppRelease {
        validate()
        require(sha256.matches(Regex("[a-fA-F0-9]{64}")))
        require(sizeBytes in 1..300_000_000)
        return this
    }

    fun notes(language: String): String {
        // Turns e.g. " zh_CN" into "zh-cn", so keys match regardless of case or separator.
        val requested = language.trim().replace('_', '-').lowercase(java.util.Locale.ROOT)
        if (requested.isEmpty()) return notes
        notesByLanguage.entries.firstOrNull { it.key.lowercase(java.util.Locale.ROOT) == requested }
            ?.value?.let { return it }
        // "en-gb" falls back to any "en-*" key; Chinese skips this step, so "zh-tw" without an
        // exact key gets the default notes.
        val baseLanguage = requested.substringBefore('-')
        if (baseLanguage != "zh" && baseLanguage.isNotEmpty()) {
            notesByLanguage.entries.firstOrNull {
                it.key.lowercase(java.util.Locale.ROOT).substringBefore('-') == baseLanguage
            }?.value?.let { return it }
        }
        return notes
    }

    /**
     * With minimumCode 5 and versionCode 8, current 4 is mandatory, 6 is only available, and 8 is
     * neither.
     */
    fun mandatory(current: Int) = current < minimumCode
    fun available(current: Int) = current < versionCode
}
