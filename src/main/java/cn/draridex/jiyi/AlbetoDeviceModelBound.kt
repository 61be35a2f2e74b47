/*
 * Binds a device's serial number to the account through the partner bind endpoint, then either
 * disconnects with an error or marks the device connected, saves it, syncs its clock and
 * refreshes.
 */
package cn.draridex.jiyi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import sdk.PlaudDeviceAgent

private suspend fun AlbetoDeviceModel.bindDevice(
    epoch: Long,
    device: AlbetoDevice,
    host: String,
    token: String
) {
    val bound = withContext(Dispatchers.IO) {
        // Any network failure or non-success status becomes false.
        runCatching {
            val body = JSONObject()
                .put("type", albetoDeviceType(device.sn))
                .put("sn", device.sn)
            val request = Request.Builder()
                .url("https://$host/developer/api/open/partner/sdk/bind")
                .header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            http.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }
    // Skips a stale result when generation changed or connecting was already cleared.
    if (epoch != generation || !state.value.connecting) {
        return
    }
    if (!bound) {
        disconnect()
        error(text(R.string.albeto_auth_failed))
        return
    }
    // Cancels the pending timeout before marking the device connected.
    timeout?.cancel()
    mutable.value = state.value.copy(
        connecting = false,
        connected = true
    )
    saveDevice(device)
    attempt { PlaudDeviceAgent.syncTime() }
    refresh()
}
