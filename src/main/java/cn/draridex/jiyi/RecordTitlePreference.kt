/*
 * Keeps the record subtitle setting in a private preferences file named through
 * AccountSession.scopedName. Every read and write first runs a one-time step that sets the value
 * to true.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

object RecordTitlePreference {
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(
        AccountSession.scopedName(context, "record-display"),
        Context.MODE_PRIVATE,
    )

    fun applyUpgradeDefault(context: Context) {
        val store = prefs(context)
        // The flag is committed together with the value, so the forced true is written only once
        // and a later save of false is kept; check throws if commit fails.
        if (!store.getBoolean("subtitle-default-migration-v1", false)) {
            check(
                store.edit()
                    .putBoolean("use-subtitle", true)
                    .putBoolean("subtitle-default-migration-v1", true)
                    .commit(),
            )
        }
    }

    fun useSubtitle(context: Context): Boolean {
        applyUpgradeDefault(context)
        return prefs(context).getBoolean("use-subtitle", true)
    }

    fun save(context: Context, value: Boolean) {
        applyUpgradeDefault(context)
        check(prefs(context).edit().putBoolean("use-subtitle", value).commit())
    }
}
