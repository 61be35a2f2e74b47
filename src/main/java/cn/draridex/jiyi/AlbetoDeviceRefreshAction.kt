/*
 * Function object that calls refresh on the held model when invoked.
 */
package cn.draridex.jiyi

internal class AlbetoDeviceRefreshAction(
    private val receiver: AlbetoDeviceModel
) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }

}
