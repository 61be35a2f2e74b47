/*
 * Picks a default card display language from the phone's system locales. On Android 13 and later
 * these are read through LocaleManager, and otherwise from the system Resources configuration.
 * Only the first tag is used.
 */
package cn.draridex.jiyi

import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import java.util.Locale

fun phoneSystemLanguageTags(context: Context): List<String> {
    val locales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.getSystemService(LocaleManager::class.java)!!.systemLocales
    } else Resources.getSystem().configuration.locales
    return (0 until locales.size()).map { locales[it].toLanguageTag() }
}

fun suggestedCardLanguage(systemTags: List<String>): CardLanguageSuggestion {
    val locale = Locale.forLanguageTag(systemTags.firstOrNull().orEmpty().trim().replace('_', '-'))
    // Legacy codes are mapped, for example in-ID becomes id and tl becomes fil.
    val base = when (locale.language.lowercase(Locale.ROOT)) {
        "in" -> "id"
        "tl" -> "fil"
        else -> locale.language
    }
    // Chinese is split by script first and then by region: zh-Hant-CN gives zh-TW, zh-HK gives
    // zh-TW and plain zh gives zh-CN.
    val tag = if (base == "zh") {
        when {
            locale.script.equals("Hant", true) -> "zh-TW"
            locale.script.equals("Hans", true) -> "zh-CN"
            locale.country.uppercase(Locale.ROOT) in setOf("TW", "HK", "MO") -> "zh-TW"
            else -> "zh-CN"
        }
    } else base
    // Unlisted languages fall back to English, with the flag set to true.
    val id = CardDisplayLanguages.tags.indexOf(tag)
    return if (id >= 0) CardLanguageSuggestion(id, false)
    else CardLanguageSuggestion(CardDisplayLanguages.tags.indexOf("en"), true)
}
