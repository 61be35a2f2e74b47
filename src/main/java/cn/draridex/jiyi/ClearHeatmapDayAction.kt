/*
 * Callback that clears the pending heatmap day by setting its shared state to null.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class ClearHeatmapDayAction(private val pendingHeatmapDay: MutableState<Long?>) : () -> Unit {
    override fun invoke() {
        pendingHeatmapDay.value = null
    }
}
