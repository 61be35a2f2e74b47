/*
 * Opens a device connection on the IO dispatcher, then marks the model connected and refreshes,
 * unless a newer epoch has taken over.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LegacyAlbetoModel.connect(id: Long, current: LegacyConnection, device: LegacyAlbetoDevice, token: String) {
    try {
        withContext(Dispatchers.IO) {
            current.connect(device.address, token, device.advertisement.portVersion)
        }
        // A newer connection attempt has superseded this one
        if (id != epoch) return
        mutable.value = state.value.copy(connecting = false, connected = true)
        refresh()
    } catch (exception: CancellationException) {
        current.close()
        throw exception
    } catch (_: Exception) {
        // Failures from a stale attempt are dropped without closing the connection or touching
        // state.
        if (id == epoch) {
            current.close()
            mutable.value = state.value.copy(
                connecting = false,
                connected = false,
                errorMessage = text(R.string.albeto_legacy_connect_failed)
            )
        }
    }
}
