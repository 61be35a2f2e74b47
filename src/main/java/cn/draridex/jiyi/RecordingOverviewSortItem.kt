/*
 * Draws one sort option as a full-width selectable box, at least 48dp tall, with a centred label.
 * It counts as selected, and its label takes the accent colour, only when order equals selected. A
 * click passes order to onSelect.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
internal fun RecordingOverviewSortItem(
    selected: RecordingOverviewSort,
    order: RecordingOverviewSort,
    onSelect: (RecordingOverviewSort) -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .selectable(
                selected = selected == order,
                onClick = { onSelect(order) },
                role = Role.Tab,
            )
            .padding(horizontal = 6.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            stringResource(order.titleRes),
            color = if (selected == order) recorderAccent else recorderMuted,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
