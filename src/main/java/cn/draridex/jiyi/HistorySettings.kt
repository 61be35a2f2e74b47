/*
 * Builds a scrollable settings dialog for the history list, with a radio group for the display
 * style, the record title settings, a radio group for the sort key and a switch for ascending
 * order. The dialog keeps no state of its own. Every control reports through a callback, and a new
 * selection only shows once the caller passes the updated order, ascending flag or display back
 * in. Both dismissing the dialog and its single cancel button call onDismiss.
 */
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

/**
 * Sort key and direction are always reported together through onChange. Choosing a key resends the
 * current ascending flag, and flipping the switch resends the current key. The display and title
 * callbacks default to doing nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HistorySettingsDialog(
    order: HistorySort,
    ascending: Boolean,
    onDismiss: () -> Unit,
    onTitleChanged: () -> Unit = {},
    display: HistoryDisplay = HistoryDisplay.LIST,
    onDisplayChanged: (HistoryDisplay) -> Unit = {},
    onChange: (HistorySort, Boolean) -> Unit,
) {
    // The content column is capped at 480 dp and scrolls, so the dialog stays bounded when the
    // text is large.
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
                // FlowRow moves options onto another line when they do not fit the width.
                // selectableGroup marks the options as one radio group for accessibility services.
                FlowRow(
                    Modifier
                        .fillMaxWidth()
                        .selectableGroup(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each option row is itself selectable with the RadioButton role and is at
                    // least 48 dp tall, so the whole row is the touch target.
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
                            // With a null onClick the button only shows the state, and taps are
                            // handled once by the row's selectable.
                            RadioButton(selected = display == option, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            // The label is capped at 200 dp, so a long label wraps inside its
                            // option instead of taking a whole flow line.
                            Text(stringResource(option.label), Modifier.widthIn(max = 200.dp))
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                // The title settings sit between two dividers and receive onTitleChanged.
                RecordTitleSettings(onTitleChanged)
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                Text(stringResource(R.string.history_sort_by), color = recorderMuted)
                Column(Modifier.selectableGroup()) {
                    // Tapping the key that is already selected still calls onChange, with
                    // unchanged values.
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
                            RadioButton(selected = order == sort, onClick = null)
                            Spacer(Modifier.width(8.dp))
                            // weight(1f) gives the label the rest of the row's width after the
                            // button and spacer.
                            Text(stringResource(sort.label), Modifier.weight(1f))
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The whole row toggles with the Switch role. onValueChange gets the negated
                // value, so when ascending is true a tap calls onChange(order, false).
                Row(
                    Modifier
                        .fillMaxWidth()
                        .toggleable(value = ascending, onValueChange = { onChange(order, it) }, role = Role.Switch),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.history_sort_ascending), Modifier.weight(1f))
                    // With a null onCheckedChange the switch only mirrors ascending, and the row
                    // handles the tap.
                    Switch(checked = ascending, onCheckedChange = null)
                }
                // This note is always shown below the direction switch, whatever sort is chosen.
                Text(stringResource(R.string.history_sort_missing), color = recorderMuted, style = MaterialTheme.typography.bodySmall)
            }
        },
    )
}
