/*
 * Function object that calls stopScan on the held model when invoked.
 */
package cn.draridex.jiyi

internal class AlbetoDeviceStopScanAction(
    private val receiver: AlbetoDeviceModel
) : () -> Unit {
    override fun invoke() {
        receiver.stopScan()
    }

}
