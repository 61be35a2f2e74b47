/*
 * Sends the nickname to /me with PATCH, merges the returned user into a copied session, saves and
 * publishes it, then shows the saved toast.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun updateNickname(
    repository: AccountRepository,
    context: Context,
    nicknameState: MutableState<String>,
    sessionState: MutableState<JSONObject>
) {
    // The nickname is sent exactly as entered, without trimming.
    val result = repository.call("/me", "PATCH", JSONObject().put("nickname", nicknameState.value))
    val updatedSession = JSONObject(sessionState.value.toString()).put("user", result.getJSONObject("user"))
    AccountSession.save(context, updatedSession)
    sessionState.value = updatedSession
    TopToast.show(context.getString(R.string.account_saved))
}
