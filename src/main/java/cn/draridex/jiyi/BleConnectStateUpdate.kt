/*
 * Handles a connection-state code: codes 0 and 2 tear down any live, pending or downloading
 * session, and all other codes are ignored.
 */
package cn.draridex.jiyi

private class BleConnectStateUpdate(
    private val connectState: Int,
    private val model: AlbetoDeviceModel,
) : () -> Unit {
    override operator fun invoke() {
        if (connectState != 0 && connectState != 2) return
        // When the model is idle there is nothing to tear down, so repeated codes do nothing.
        if (!model.state.value.connected &&
            !model.state.value.connecting &&
            model.state.value.downloading == null
        ) {
            return
        }
        // Read before disconnect, so the check uses the state that the drop interrupted; a drop
        // while connecting is reported as an auth failure.
        val wasConnecting = model.state.value.connecting
        model.disconnect()
        if (wasConnecting) {
            model.error(model.text(R.string.albeto_auth_failed))
        }
    }
}
