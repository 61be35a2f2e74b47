/*
 * A zero-argument callback that asks the model to connect to the one device it holds.
 */
package cn.draridex.jiyi

private class ConnectDevice(
    private val model: LegacyAlbetoModel,
    private val device: LegacyAlbetoDevice,
) : () -> Unit {
    override fun invoke() {
        model.connect(device)
    }
}
