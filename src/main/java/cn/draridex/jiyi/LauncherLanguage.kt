/*
 * Keeps exactly one launcher activity alias enabled, chosen from the app region and language.
 * aliasFor picks the target alias, and sync compares each alias's current state with the target
 * and applies only the differences without killing the app.
 */
package cn.draridex.jiyi

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

object LauncherLanguage {
    private const val PREFIX = "cn.draridex.jiyi."
    private val aliases = listOf(
        "LauncherSystem",
        "LauncherSimplified",
        "LauncherTraditional",
        "LauncherInternational"
    )

    /**
     * Region beats language: "cn" always gives the simplified alias and "global" the international
     * one; otherwise a blank tag means the system alias.
     */
    internal fun aliasFor(tag: String, region: String = AppRegionConfig.region): String =
        when {
            region.lowercase(Locale.ROOT) == "cn" -> "LauncherSimplified"
            region.lowercase(Locale.ROOT) == "global" -> "LauncherInternational"
            tag.isBlank() -> "LauncherSystem"
            // Only the first comma-separated entry, with underscores made hyphens, decides whether
            // the language is Chinese; "zh_TW,en" counts as zh and then goes by
            // AppLanguages.normalize.
            Locale.forLanguageTag(tag.substringBefore(',').replace('_', '-')).language == "zh" -> when (AppLanguages.normalize(tag)) {
                "zh-CN" -> "LauncherSimplified"
                "zh-TW" -> "LauncherTraditional"
                else -> "LauncherInternational"
            }
            else -> "LauncherInternational"
        }

    fun sync(context: Context, tag: String = AppLanguage.current(context)) {
        val packageManager = context.packageManager
        val activeAlias = aliasFor(tag)
        // Sorting on a boolean puts the active alias first, because false sorts before true.
        val updates = aliases.sortedBy { it != activeAlias }.mapNotNull { alias ->
            val component = ComponentName(context.packageName, PREFIX + alias)
            val shouldEnable = alias == activeAlias
            val currentState = packageManager.getComponentEnabledSetting(component)
            // A component still in its manifest default state counts as enabled only for the
            // system alias.
            val isEnabled = currentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                currentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && alias == "LauncherSystem"
            if (isEnabled == shouldEnable) {
                null
            } else {
                component to if (shouldEnable) {
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                } else {
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                }
            }
        }
        if (updates.isEmpty()) return
        // From API 33 all changes go in one batch; older versions apply them one by one in the
        // sorted order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.setComponentEnabledSettings(
                updates.map { (component, state) ->
                    PackageManager.ComponentEnabledSetting(
                        component,
                        state,
                        PackageManager.DONT_KILL_APP
                    )
                }
            )
        } else {
            updates.forEach { (component, state) ->
                packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP)
            }
        }
    }
}
