/*
 * Fetches the session list from the repository, stores its objects in the sessions state, then
 * switches the route to the sessions screen.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class LoadSessionsAction(
    private val repository: AccountRepository,
    private val sessionsState: MutableState<List<JSONObject>>,
    private val routeState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val response = repository.call("/sessions")
        // If the response has no sessions array, getJSONArray throws before either state is
        // written, so the route stays where it was.
        sessionsState.value = response.getJSONArray("sessions").toObjectList(IdentityJsonObject)
        routeState.value = "sessions"
    }
}
