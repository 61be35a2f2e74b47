/*
 * Shows the recording card's USB computer-copy setting as a titled group holding one switch row.
 * CardUsbCopySettings works out from the card state whether the setting may change, and passes a
 * nullable checked value that is null while disconnected. CardSettingSwitch makes the whole row
 * the toggle target and mutes and locks it when the value is unknown or editing is off. The row
 * keeps no state of its own; the caller's callback gets the requested value.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

@Composable
fun CardUsbCopySettings(
    state: CardUiState,
    onCheckedChange: (Boolean) -> Unit
) {
    // Editing needs commands to be possible, info to report recording == 0, no transfer and no
    // capture; a null info makes the comparison false, so the row stays disabled.
    val enabled = state.canCommand && state.info?.recording == 0 && state.transfer == null && !state.capturing
    RecorderSettingsGroup(title = stringResource(R.string.card_usb)) {
        CardSettingSwitch(
            title = stringResource(R.string.card_usb_computer_copy),
            checked = state.info?.usbCopy.takeIf { state.connected },
            enabled = enabled,
            padding = PaddingValues(16.dp),
            hint = stringResource(R.string.card_usb_computer_copy_hint),
            onCheckedChange = onCheckedChange
        )
    }
}

@Composable
fun CardSettingSwitch(
    title: String,
    checked: Boolean?,
    enabled: Boolean,
    padding: PaddingValues = PaddingValues(vertical = 8.dp),
    hint: String? = null,
    onCheckedChange: (Boolean) -> Unit
) {
    // An unknown value (null) blocks toggling whatever enabled says.
    val toggleable = checked != null && enabled
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
        .toggleable(
            value = checked == true,
            enabled = toggleable,
            role = Role.Switch,
            onValueChange = onCheckedChange
        )
        .padding(padding)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The title's colour follows toggleable, so a locked row reads as muted.
            Text(
                title,
                color = if (toggleable) recorderInk else recorderMuted,
                style = MaterialTheme.typography.bodyLarge
            )
            // This status line keeps all three cases distinct, while the Switch shows null the
            // same as off.
            Text(
                text = stringResource(
                    when (checked) {
                        true -> R.string.card_on
                        false -> R.string.card_off
                        null -> R.string.card_state_unknown
                    }
                ),
                color = recorderMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            if (hint != null) {
                Text(
                    text = hint,
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The whole row handles toggling, so the switch itself takes no callback.
        Switch(
            checked = checked == true,
            onCheckedChange = null,
            enabled = toggleable
        )
    }
}
