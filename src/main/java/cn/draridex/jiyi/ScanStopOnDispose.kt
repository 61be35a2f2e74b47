/*
 * A disposal handle that stops the model's scan when its effect leaves the composition.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.DisposableEffectResult

private class ScanStopOnDispose(
    private val model: LegacyAlbetoModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.stopScan()
    }
}
