/*
 * Callback that closes the history heatmap by replacing navigation.value with
 * navigation.value.closeHistoryHeatmap().
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

import kotlin.jvm.functions.Function0

internal class HeatmapCloseAction(
    private val navigation: MutableState<RecorderNavigation>,
) : Function0<Unit> {
    override fun invoke() {
        navigation.value = navigation.value.closeHistoryHeatmap()
    }
}
