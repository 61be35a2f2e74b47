/*
 * Function object that calls disconnect on the held model when invoked.
 */
package cn.draridex.jiyi

internal class AlbetoDeviceDisconnectAction(
    private val receiver: AlbetoDeviceModel
) : () -> Unit {
    override fun invoke() {
        receiver.disconnect()
    }

}
