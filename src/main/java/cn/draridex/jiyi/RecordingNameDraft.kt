/*
 * Keeps one draft recording name per account-scoped preferences file under the key draft. save
 * passes the value to SavedContentReview.require before storing it, and consume returns the
 * trimmed draft and then clears it through the same save path.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences

internal object RecordingNameDraft {
    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(
        AccountSession.scopedName(context, "recording-name"), Context.MODE_PRIVATE
    )
    fun read(context: Context): String = prefs(context).getString("draft", "").orEmpty()
    fun save(context: Context, value: String) { SavedContentReview.require(context, value); prefs(context).edit().putString("draft", value).apply() }
    fun consume(context: Context): String = read(context).trim().also { save(context, "") }
}
