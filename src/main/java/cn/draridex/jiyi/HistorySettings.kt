package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.text.Collator

fun sortHistoryRows(rows: List<HistoryMotionRow>, order: HistorySort, ascending: Boolean): List<HistoryMotionRow> {
    // PRIMARY strength ignores case and accent differences, so such names compare equal and keep
    // their input order. sortedWith is stable.
    val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
    // Pending rows come first; rows missing the sort key go last regardless of direction.
    return rows.sortedWith(Comparator { left, right ->
        val leftPending = left.pending != null
        val rightPending = right.pending != null
        // Pending rows come before finished rows whatever the direction, because this return skips
        // the flip at the end.
        if (leftPending != rightPending) return@Comparator if (leftPending) -1 else 1
        val compared = if (order in listOf(HistorySort.FILE_NAME, HistorySort.TOPIC)) {
            val leftText = sortText(order, left)
            val rightText = sortText(order, right)
            // A blank text returns here before the direction flip below, so blank rows sort last
            // in both directions. Two blank rows compare equal.
            if (leftText.isBlank() || rightText.isBlank()) return@Comparator if (leftText.isBlank() == rightText.isBlank()) 0 else if (leftText.isBlank()) 1 else -1
            collator.compare(leftText, rightText)
        } else {
            val leftValue = sortNumber(order, left)
            val rightValue = sortNumber(order, right)
            // A missing number returns before the direction flip too, so rows without the key stay
            // last in both directions.
            if (leftValue == null || rightValue == null) return@Comparator if (leftValue == null == (rightValue == null)) 0 else if (leftValue == null) 1 else -1
            leftValue.compareTo(rightValue)
        }
        // Only a comparison of two present keys is reversed. For example, compared = 1 becomes -1
        // when descending.
        if (ascending) compared else -compared
    })
}

private fun sortNumber(sort: HistorySort, row: HistoryMotionRow): Long? = when (sort) {
    // A timestamp of zero or below counts as missing. The record's value wins over the pending
    // one.
    HistorySort.AUDIO_CREATED -> (row.record?.startedAt ?: row.pending?.startedAt)?.takeIf { it > 0 }
    // Only finished records have this timestamp, so pending rows tie here and keep their input
    // order.
    HistorySort.TRANSCRIBED -> row.record?.createdAt?.takeIf { it > 0 }
    // A zero duration is kept as a real value. Only negative durations count as missing.
    HistorySort.DURATION -> (row.record?.durationMs ?: row.pending?.durationMs)?.takeIf { it >= 0 }
    else -> null
}

private fun sortText(sort: HistorySort, row: HistoryMotionRow): String = if (sort == HistorySort.FILE_NAME) {
    // The pending name is used only when there is no record name.
    row.record?.name ?: row.pending?.name.orEmpty()
} else {
    // The overview title is used first, then the record's topic subtitle, then the pending custom
    // subtitle. If none is set, the result is empty and sorts as missing.
    row.record?.recordingOverview?.title ?: row.record?.topicSubtitle() ?: row.pending?.customSubtitle.orEmpty()
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HistorySettingsDialog(
    order: HistorySort,
    ascending: Boolean,
    onDismiss: () -> Unit,
    onTitleChanged: () -> Unit = {},
    display: HistoryDisplay = HistoryDisplay.LIST,
    onDisplayChanged: (HistoryDisplay) -> Unit = {},
    onChange: (HistorySort, Boolean) -> Unit,
) {
    RecorderAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { RecorderTextButton(onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.settings)) },
        text = {
            Column(Modifier
                .heightIn(max = 480.dp)
                .verticalScroll(rememberScrollState()),
            ) {
                Text(
                    stringResource(R.string.history_display_style),
                    style = MaterialTheme.typography.titleSmall,
                )
                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    HistoryDisplay.entries.forEach { option ->
                        Row(
                            Modifier
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = display == option,
                                    onClick = { onDisplayChanged(option) },
                                    role = Role.RadioButton,
                                )
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the whole row is the single click target and
                            // announces itself as one radio button.
                            RadioButton(selected = display == option, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(option.label), Modifier.widthIn(max = 200.dp))
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                RecordTitleSettings(onTitleChanged)
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                Text(stringResource(R.string.history_sort_by), color = recorderMuted)
                Column(Modifier.selectableGroup()) {
                    HistorySort.entries.forEach { sort ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .selectable(
                                    selected = order == sort,
                                    onClick = { onChange(sort, ascending) },
                                    role = Role.RadioButton,
                                )
                                .padding(horizontal = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The row's selectable handles the tap, and choosing a sort keeps the
                            // current direction.
                            RadioButton(selected = order == sort, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(sort.label), Modifier.weight(1f))
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .toggleable(value = ascending, onValueChange = { onChange(order, it) }, role = Role.Switch),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.history_sort_ascending), Modifier.weight(1f))
                    // The row's toggleable handles the tap, so the switch itself takes no input.
                    Switch(checked = ascending, onCheckedChange = null)
                }
                Text(stringResource(R.string.history_sort_missing), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
