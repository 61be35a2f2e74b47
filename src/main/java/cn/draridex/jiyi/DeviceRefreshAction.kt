/*
 * A zero-argument callback that asks the model to refresh when invoked.
 */
package cn.draridex.jiyi

private class DeviceRefreshAction(
    private val model: LegacyAlbetoModel,
) : () -> Unit {
    override fun invoke() {
        model.refresh()
    }
}
