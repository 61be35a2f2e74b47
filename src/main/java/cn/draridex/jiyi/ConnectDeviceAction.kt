/*
 * Function object that connects the model to the given device, unless it was built with
 * otherDeviceActive true.
 */
package cn.draridex.jiyi

internal class ConnectDeviceAction(
    private val otherDeviceActive: Boolean,
    private val model: AlbetoDeviceModel,
    private val device: AlbetoDevice
) : () -> Unit {
    override fun invoke() {
        if (!otherDeviceActive) {
            model.connect(device)
        }
    }

}
