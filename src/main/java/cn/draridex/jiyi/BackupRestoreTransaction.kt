/*
 * Captures the current contents of several account-scoped preference stores when the object is
 * built, and rollback writes each store back to exactly that state. The snapshot is taken eagerly
 * in the constructor, so the object must be created before the changes it is meant to undo.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

/**
 * Snapshots the given preference stores so that [rollback] can restore them to that state.
 */
internal class BackupRestoreTransaction(
    context: Context,
    stores: List<String> = listOf(
        "recorder-history",
        "recorder-pending",
        "recorder-chat",
        "notebook-workflow",
    ),
) {
    /**
     * Each store name goes through AccountSession.scopedName before lookup, and toMap copies the
     * entries so later edits to the store do not alter the saved values.
     */
    private val snapshots = stores.map { store ->
        val preferences = context.getSharedPreferences(AccountSession.scopedName(context, store), Context.MODE_PRIVATE)
        preferences to preferences.all.toMap()
    }

    fun rollback() {
        snapshots.forEach { (preferences, values) ->
            preferences.edit().run {
                // Clearing first removes keys added after the snapshot. Each saved value is then
                // rewritten by its runtime type, and a value of any other type is dropped.
                clear()
                values.forEach { (key, value) ->
                    when (value) {
                        is String -> putString(key, value)
                        is Boolean -> putBoolean(key, value)
                        is Int -> putInt(key, value)
                        is Long -> putLong(key, value)
                        is Float -> putFloat(key, value)
                        is Set<*> -> putStringSet(key, value.filterIsInstance<String>().toSet())
                    }
                }
                // commit writes synchronously. A failed write throws, and the remaining stores are
                // not restored.
                check(commit())
            }
        }
    }
}
