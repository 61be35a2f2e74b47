/*
 * Handles a day picked on the heatmap: it clears any focused audio path, stores the day in
 * pendingHeatmapDay and then closes the heatmap.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

import java.time.LocalDate

import kotlin.jvm.functions.Function1

internal class HeatmapDaySelected(
    private val focusAudioPath: MutableState<String?>,
    private val pendingHeatmapDay: MutableState<Long?>,
    private val navigation: MutableState<RecorderNavigation>,
) : Function1<LocalDate, Unit> {
    override fun invoke(date: LocalDate) {
        if (focusAudioPath.value != null) focusAudioPath.value = null
        // Stored as days since 1970-01-01, so 1970-01-02 becomes 1.
        pendingHeatmapDay.value = date.toEpochDay()
        navigation.value = navigation.value.closeHistoryHeatmap()
    }
}
