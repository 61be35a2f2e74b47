/*
 * Stores live-caption settings in account-scoped shared preferences, and read rebuilds them with a
 * fixed "auto" source.
 */
package cn.draridex.jiyi

import android.content.Context

data class LiveCaptionOptions(
    val enabled: Boolean,
    val source: String,
    val target: String,
) {
    fun save(context: Context) {
        // Source is never written, and any "source" or "target" keys are removed.
        context.getSharedPreferences(AccountSession.scopedName(context, "live-captions"), Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled)
            .putString("translation-target", target)
            .remove("source")
            .remove("target")
            .apply()
    }

    companion object {
        fun read(context: Context): LiveCaptionOptions {
            val preferences = context.getSharedPreferences(AccountSession.scopedName(context, "live-captions"), Context.MODE_PRIVATE)
            // Missing or unsupported values become null, so the target falls back to the app's
            // result language.
            val saved = preferences.getString("translation-target", "").orEmpty().takeIf(AppLanguages.supported::contains)
            // Enabled defaults to true when nothing was saved.
            return LiveCaptionOptions(
                enabled = preferences.getBoolean("enabled", true),
                source = "auto",
                target = saved ?: AppLanguage.resultLanguage(context),
            )
        }
    }
}
