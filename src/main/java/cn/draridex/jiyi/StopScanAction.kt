/*
 * A zero-argument callback that asks the model to stop scanning when invoked.
 */
package cn.draridex.jiyi

private class StopScanAction(
    private val model: LegacyAlbetoModel,
) : () -> Unit {
    override fun invoke() {
        model.stopScan()
    }
}
