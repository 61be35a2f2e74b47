/*
 * Returns a suspend action that fetches "/me", merges its user into a copy of the session, saves
 * that copy, then updates both states.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun loadProfile(repository: AccountRepository, context: Context, sessionState: MutableState<JSONObject?>, nicknameState: MutableState<String>): suspend () -> Unit = {
    val profile = repository.call("/me")
    val storedSession = JSONObject(sessionState.value.toString()).put("user", profile.getJSONObject("user"))
    AccountSession.save(context, storedSession)
    sessionState.value = storedSession
    nicknameState.value = storedSession.getJSONObject("user").getString("nickname")
}
