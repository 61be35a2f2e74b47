/*
 * Posts the trimmed nickname to the profile endpoint and replaces the session state with the
 * object the server returns.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SaveNicknameAction(
    private val repository: AccountRepository,
    private val context: Context,
    private val nicknameState: MutableState<String>,
    private val sessionState: MutableState<JSONObject?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Trim removes surrounding whitespace, so "  abc " is sent as "abc" and an all-space
        // nickname is sent as empty.
        val response = repository.call(
            "/profile",
            "POST",
            JSONObject().put("nickname", nicknameState.value.trim()),
        )
        // This runs only after the call returns; if the call throws, the session keeps its old
        // value.
        sessionState.value = response
    }
}
