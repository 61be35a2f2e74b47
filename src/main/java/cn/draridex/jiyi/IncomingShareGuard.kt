/*
 * Keeps a share intent from being handled twice. keyFor turns a task id and the intent's contents
 * into a fingerprint, isConsumed looks that fingerprint up in a newline-separated list in private
 * preferences, and markConsumed adds it. A null key means the guard does not apply.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent

/** Remembers the most recent share intents that were already handled, keyed by task and intent contents. */
object IncomingShareGuard {
    private const val PREFS = "incoming-share-v1"
    private const val KEY_CONSUMED = "consumedKeys"
    private const val MAX_KEYS = 16

    fun keyFor(taskId: Int, intent: android.content.Intent?): String? {
        // A non-positive task id, or an intent without a share action, yields no key.
        if (taskId <= 0) return null
        if (intent?.hasShareAction() != true) return null
        return shareIntentFingerprint(
            taskId = taskId,
            action = intent.action,
            type = intent.type,
            data = intent.dataString,
            streams = intent.rawStreamStrings(),
            texts = intent.rawTextStrings()
        )
    }

    fun isConsumed(context: Context, key: String): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CONSUMED, "")
            .orEmpty()
            .lineSequence()
            .any { it == key }
    }

    fun markConsumed(context: Context, key: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val nextKeys = prefs.getString(KEY_CONSUMED, "")
            .orEmpty()
            .lineSequence()
            .filter { it.isNotBlank() && it != key }
            .toList() + key
        prefs.edit()
            .putString(KEY_CONSUMED, nextKeys.takeLast(MAX_KEYS).joinToString("\n"))
            .commit()
    }
}
