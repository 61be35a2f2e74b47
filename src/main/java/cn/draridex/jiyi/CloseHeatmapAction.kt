/*
 * Closes the history heatmap by replacing navigation with its closeHistoryHeatmap() result.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class CloseHeatmapAction(
    private val navigation: MutableState<RecorderNavigation>,
) : () -> Unit {
    override fun invoke() { navigation.value = navigation.value.closeHistoryHeatmap() }
}
