/*
 * Defines the category filters for the history list and a horizontally scrolling row of chips for
 * picking one. Each filter checks a record by its category. Records that count as long recordings
 * for navigation match only ALL and LONG_RECORDING. The bar keeps no state of its own: it
 * highlights the selected filter and reports taps through onSelect, so the caller stores the
 * choice.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

enum class HistoryFilter(@param:StringRes val labelRes: Int) {
    ALL(R.string.filter_all),
    LONG_RECORDING(R.string.category_long_recording),
    MEETING(R.string.category_meeting),
    PHONE(R.string.category_phone),
    CLASSROOM(R.string.category_classroom),
    INTERVIEW(R.string.category_interview),
    OTHER(R.string.category_other);

    /**
     * ALL accepts everything. Otherwise an overview record matches only LONG_RECORDING, and any
     * other record matches by identical enum name, so MEETING accepts a category whose name is
     * MEETING; the names here must stay in step with RecordingCategory.
     */
    fun accepts(category: RecordingCategory, overview: Boolean = false): Boolean =
        this == ALL || if (overview) this == LONG_RECORDING else name == category.name

    fun accepts(record: HistoryRecord): Boolean = accepts(record.category, record.isOverviewCategory())
}

fun HistoryRecord.isOverviewCategory(): Boolean = isLongRecordingForNavigation(this)

@Composable
fun HistoryFilterBar(
    selected: HistoryFilter,
    onSelect: (HistoryFilter) -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Chips follow enum declaration order, so reordering the entries reorders the bar.
        HistoryFilter.entries.forEach { filter ->
            FilterChip(
                selected = selected == filter,
                onClick = { onSelect(filter) },
                label = { Text(stringResource(filter.labelRes)) },
                shape = CircleShape,
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = recorderSurface,
                    labelColor = recorderMuted,
                    selectedContainerColor = recorderSoftOrange,
                    selectedLabelColor = recorderAccent
                ),
                border = null
            )
        }
    }
}
