/*
 * A zero-argument callback that asks the model to disconnect; its body is the same as
 * DeviceDisconnectAction's.
 */
package cn.draridex.jiyi

private class DisconnectAction(
    private val model: LegacyAlbetoModel,
) : () -> Unit {
    override fun invoke() {
        model.disconnect()
    }
}
