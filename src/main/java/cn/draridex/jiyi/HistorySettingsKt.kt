/*
 * Orders history rows and draws the history settings screen. sortHistoryRows keeps rows grouped by
 * priority, then sorts inside each group by a text or numeric key taken from the chosen
 * HistorySort. Rows with a missing key go last whichever direction is chosen.
 * HistorySettingsScreen holds no state of its own: it shows the display, title, sort and direction
 * values it is given and reports every change through its callbacks, so the caller must store each
 * new value and pass it back for the screen to update. HistorySettingChoice is the radio row used
 * by all three setting groups.
 */
package cn.draridex.jiyi

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.text.Collator

internal fun sortHistoryRows(rows: List<HistoryMotionRow>, order: HistorySort, ascending: Boolean): List<HistoryMotionRow> {
    // PRIMARY strength makes the comparison ignore case and accent differences under the default
    // locale. A new collator is built on every call.
    val collator = Collator.getInstance().apply {
        strength = Collator.PRIMARY
    }
    return rows.sortedWith(
        Comparator { left, right ->
            val groupDifference = left.priority.compareTo(right.priority)
            // Priority groups always sort ascending; the ascending flag never reverses them.
            if (groupDifference != 0) return@Comparator groupDifference
            // FILE_NAME and TOPIC compare text through the collator; every other order compares
            // the value from number().
            if (order in listOf(HistorySort.FILE_NAME, HistorySort.TOPIC)) {
                val leftText = order.title(left)
                val rightText = order.title(right)
                // Blank text is sent after non-blank text before direction is applied, so it stays
                // last in both directions. For example, with ascending false, "" against "a"
                // returns 1 and the blank row still follows.
                if (leftText.isBlank() || rightText.isBlank()) {
                    if (leftText.isBlank() && rightText.isBlank()) return@Comparator 0
                    return@Comparator if (leftText.isBlank()) 1 else -1
                }
                // The sign is flipped for descending order: "b" against "a" gives a positive
                // result ascending and a negative one descending.
                val textDifference = collator.compare(leftText, rightText)
                return@Comparator if (ascending) textDifference else -textDifference
            }
            val leftNumber = order.number(left)
            val rightNumber = order.number(right)
            // A null number goes last in both directions, the same rule as blank text. Two nulls
            // compare equal, so the stable sort keeps their input order.
            if (leftNumber == null || rightNumber == null) {
                if (leftNumber == null && rightNumber == null) return@Comparator 0
                return@Comparator if (leftNumber == null) 1 else -1
            }
            // Example: 3 against 5 gives a negative result, so 3 comes first when ascending and 5
            // comes first when descending.
            val numberDifference = leftNumber.compareTo(rightNumber)
            if (ascending) numberDifference else -numberDifference
        },
    )
}

@Composable
internal fun HistorySettingsScreen(
    order: HistorySort,
    ascending: Boolean,
    display: HistoryDisplay,
    useSubtitle: Boolean,
    onBack: () -> Unit,
    onDisplayChanged: (HistoryDisplay) -> Unit,
    onTitleChanged: (Boolean) -> Unit,
    onSortChanged: (HistorySort, Boolean) -> Unit,
) {
    RecorderNavigationBar(recorderPale)
    RecorderDetailPage(stringResource(R.string.history_settings), onBack) {
        RecorderSettingsGroup(stringResource(R.string.history_display_style)) {
            // selectableGroup lets accessibility services treat these options as one single-choice
            // set.
            FlowRow(modifier = Modifier.fillMaxWidth().selectableGroup()) {
                HistoryDisplay.entries.forEach { option ->
                    val selected = display == option
                    HistorySettingChoice(
                        label = option.label,
                        selected = selected,
                        onClick = remember(onDisplayChanged, option) { { onDisplayChanged(option) } },
                        modifier = Modifier.weight(1f).widthIn(min = 128.dp),
                    )
                }
            }
        }

        // Both choices are driven by the single useSubtitle flag, so exactly one of them always
        // shows as selected.
        RecorderSettingsGroup(stringResource(R.string.record_title_setting)) {
            FlowRow(modifier = Modifier.fillMaxWidth().selectableGroup()) {
                HistorySettingChoice(
                    label = R.string.record_title_subtitle,
                    selected = useSubtitle,
                    onClick = remember(onTitleChanged) { { onTitleChanged(true) } },
                    modifier = Modifier.weight(1f).widthIn(min = 128.dp),
                )
                HistorySettingChoice(
                    label = R.string.record_title_main,
                    selected = !useSubtitle,
                    onClick = remember(onTitleChanged) { { onTitleChanged(false) } },
                    modifier = Modifier.weight(1f).widthIn(min = 128.dp),
                )
            }
        }

        RecorderSettingsGroup(stringResource(R.string.history_sort_by)) {
            Column(modifier = Modifier.fillMaxWidth().selectableGroup()) {
                HistorySort.entries.forEach { option ->
                    val selected = order == option
                    // Picking a key sends the current ascending value along with it, so the
                    // direction is kept. ascending is a remember key so the callback never carries
                    // a stale direction.
                    HistorySettingChoice(
                        label = option.label,
                        selected = selected,
                        onClick = remember(onSortChanged, option, ascending) { { onSortChanged(option, ascending) } },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The whole row is the toggle target. It sends the current order back with the new
            // direction, so only the direction changes.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .toggleable(
                        value = ascending,
                        role = Role.Switch,
                        onValueChange = remember(onSortChanged, order) { { onSortChanged(order, it) } },
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.history_sort_ascending), modifier = Modifier.weight(1f))
                Spacer(Modifier.width(12.dp))
                // onCheckedChange is null so the Switch does not handle taps itself; the row's
                // toggleable does, and one tap causes only one change.
                Switch(checked = ascending, onCheckedChange = null)
            }
        }
    }
}

@Composable
private fun HistorySettingChoice(
    @StringRes label: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The row is the selectable element, giving a touch target at least 56dp tall that covers the
    // label as well as the button.
    Row(
        modifier = modifier
            .heightIn(min = 56.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onClick is null because the row's selectable modifier already handles the click; a
        // second handler here would report the tap twice.
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(12.dp))
        Text(stringResource(label), modifier = Modifier.weight(1f))
    }
}
