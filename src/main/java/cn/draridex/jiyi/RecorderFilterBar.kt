/*
 * A one-line row of filter chips, one per option in the given order, that scrolls sideways instead
 * of wrapping. label gives each option's string resource; tapping a chip passes its option to
 * onType, even when it is already selected.
 */
package cn.draridex.jiyi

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

@Composable
internal fun <T> RecorderFilterBar(
    options: List<T>,
    selected: T,
    label: (T) -> Int,
    onType: (T) -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        options.forEach { option ->
            FilterChip(
                selected = selected == option,
                onClick = { onType(option) },
                label = { Text(stringResource(label(option))) },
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
