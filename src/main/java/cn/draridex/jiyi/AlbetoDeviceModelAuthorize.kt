/*
 * Fetches a device access token for the signed-in account and passes its token and domain to the
 * model's configure, unless the session changed meanwhile.
 */
package cn.draridex.jiyi

import android.app.Application
import java.util.concurrent.CancellationException
import org.json.JSONObject

private suspend fun AlbetoDeviceModel.authorizeDevice(
    context: Application,
    session: JSONObject,
    model: AlbetoDeviceModel
) {
    try {
        val response = AccountRepository(context)
            .call("/devices/albeto/access-token", "POST", JSONObject()) as JSONObject
        val current = AccountSession.read(context)
        // The account may have changed while the request was running
        if (current?.optString("token") != session.optString("token")) {
            return
        }
        model.configure(
            response.getString("accessToken"),
            response.getString("domain")
        )
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as an authorization error.
        throw error
    } catch (_: Exception) {
        model.error(model.text(R.string.albeto_authorize_failed))
    } finally {
        // Runs on every exit, including the early return, so authorizing never stays set.
        model.mutable.value = model.state.value.copy(authorizing = false)
    }
}
