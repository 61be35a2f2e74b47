/*
 * Deletes all other sessions on the server, keeps only the current one in the local list, then
 * shows a saved toast.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun deleteOtherSessions(
    repository: AccountRepository,
    context: Context,
    sessions: MutableState<List<JSONObject>>
) {
    repository.call("/sessions/others", "DELETE")
    // Only the current session survives on the server side
    val current = sessions.value.filter { it.optBoolean("current") }
    sessions.value = current
    TopToast.show(context.getString(R.string.account_saved))
}
