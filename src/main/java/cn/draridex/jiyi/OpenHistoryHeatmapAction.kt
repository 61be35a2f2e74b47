/*
 * A no-argument callback that swaps the shared navigation state for its openHistoryHeatmap result.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

class OpenHistoryHeatmapAction(
    private val navigation: MutableState<RecorderNavigation>,
) : () -> Unit {
    override fun invoke() {
        navigation.value = navigation.value.openHistoryHeatmap()
    }
}
