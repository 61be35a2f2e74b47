/*
 * Deferred action: invoking it hands the captured sn and status to model.bound.
 */
package cn.draridex.jiyi

private class BleBindUpdate(
    private val model: AlbetoDeviceModel,
    private val sn: String,
    private val status: Int,
) : () -> Unit {
    override operator fun invoke() {
        model.bound(sn, status)
    }
}
