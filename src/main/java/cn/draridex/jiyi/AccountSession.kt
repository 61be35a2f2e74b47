/*
 * The signed-in session: the JSON object the account API returns on login or register (a token
 * and a user), kept in the "account-session" preferences under "encrypted", the key that readers
 * elsewhere watch. revision changes on every save or clear, so screens keyed on it rebuild.
 * scopedName gives each signed-in user their own store names; a guest gets the bare name.
 */
package cn.draridex.jiyi

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object AccountSession {
    private val mutableRevision = MutableStateFlow(0)
    val revision: StateFlow<Int> = mutableRevision.asStateFlow()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("account-session", Context.MODE_PRIVATE)

    fun read(context: Context): JSONObject? =
        prefs(context).getString("encrypted", null)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { it.optString("token").isNotBlank() }

    fun save(context: Context, session: JSONObject) {
        prefs(context).edit().putString("encrypted", session.toString()).commit()
        mutableRevision.value += 1
    }

    fun clear(context: Context) {
        prefs(context).edit().remove("encrypted").commit()
        mutableRevision.value += 1
    }

    fun scopedName(context: Context, base: String): String =
        read(context)?.optJSONObject("user")?.optString("id").orEmpty().let { if (it.isBlank()) base else "$base-$it" }
}
