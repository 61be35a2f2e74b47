/*
 * Builds the settings panel for a recording card: one composable that reads a CardUiState and
 * sends every user change to the model as a CardAction, with an int argument where needed. The
 * section string picks the groups: "settings" hides USB copy, OTA, identity and format/reset,
 * "manage" hides the language, segment and screen group, and any other value, such as the default
 * "all", shows all of them. Format and reset go through the caller's confirm callback, which gets
 * the label and a lambda to run. The only local state is the help dialog flag.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun CardSettingsPanel(
    state: CardUiState,
    model: RecordingCardModel,
    section: String = "all",
    confirm: (String, () -> Unit) -> Unit
) {
    val info = state.info
    // Format and reset are only offered while the card is neither recording nor transferring
    val idle = state.canCommand && info?.recording == 0 && state.transfer == null
    // Kept across recompositions; the binding help row sets it and the dialog's dismiss lambda
    // clears it.
    var help by remember { mutableStateOf(false) }
    if (help) {
        RecorderHelpDialog(
            stringResource(R.string.card_binding_help),
            stringResource(R.string.ux_binding_explanation)
        ) { help = false }
    }
    if (section != "settings") {
        // The switch's boolean is sent as 1 for on and 0 for off.
        CardUsbCopySettings(state) { model.action(CardAction.USB, if (it) 1 else 0) }
    }
    if (section != "settings") {
        RecorderSettingsGroup(stringResource(R.string.card_ota_title)) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CardOtaPanel(state, model)
            }
        }
    }
    if (section != "settings") {
        RecorderSettingsGroup(stringResource(R.string.card_identity)) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(stringResource(state.bindingRes), color = recorderMuted)
                info?.let {
                    Text(
                        "${it.model} · ${it.version} · ${it.codec.name}",
                        color = recorderMuted,
                        style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                    )
                    // The storage line needs a non-negative free size and a positive total, so
                    // freeMb of -1 or totalMb of 0 hides it.
                    if (it.freeMb >= 0 && it.totalMb > 0) {
                        Text(
                            stringResource(
                                R.string.albeto_storage,
                                cardCapacityText(it.freeMb),
                                cardCapacityText(it.totalMb)
                            ),
                            color = recorderMuted,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The serial line is shown only when the serial number holds non-blank text.
                if (state.sn.isNotBlank()) Text("SN: ${state.sn}", color = recorderMuted)
            }
            RecorderSettingsDivider()
            RecorderSettingsRow(
                R.drawable.ic_console_refresh,
                stringResource(R.string.card_sync_time),
                enabled = state.canCommand
            ) {
                // This row is enabled only while state.canCommand is true.
                model.action(CardAction.TIME)
            }
            RecorderSettingsDivider()
            RecorderSettingsRow(
                R.drawable.ic_settings_info,
                stringResource(R.string.card_binding_help)
            ) { help = true }
        }
    }
    if (section != "manage") {
        RecorderSettingsGroup(stringResource(R.string.card_settings)) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
            // Receives two model function references plus a lambda that forwards the chosen value
            // as the LANGUAGE action argument.
            CardDisplayLanguageSetting(
                state,
                model::applyDisplayLanguageSuggestion,
                model::refreshDisplayLanguageSetup
            ) { model.action(CardAction.LANGUAGE, it) }
            // The list order is the index contract: the index CardChoice reports is sent as the
            // SEGMENT argument, and info.segment is read back as a position in this list.
            val labels = listOf(
                stringResource(R.string.card_segment_30),
                stringResource(R.string.card_segment_60),
                stringResource(R.string.card_segment_120),
                stringResource(R.string.card_segment_180)
            )
            CardChoice(
                stringResource(R.string.card_segment),
                labels.getOrElse(info?.segment ?: -1) { "—" },
                labels,
                state.canCommand
            ) { model.action(CardAction.SEGMENT, it) }
            }
            HorizontalDivider(
                Modifier.padding(horizontal = 16.dp),
                color = androidx.compose.material3.MaterialTheme.colorScheme.outlineVariant.copy(.65f)
            )
            CardSettingSwitch(
                stringResource(R.string.card_screen),
                info?.screenAlwaysOn,
                state.canCommand,
                PaddingValues(16.dp)
            ) { model.action(CardAction.SCREEN, if (it) 1 else 0) }
        }
    }
    if (section != "settings") {
        RecorderSettingsGroup(stringResource(R.string.card_format_reset_group)) {
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
            val formatText = stringResource(R.string.card_format_device)
            RecorderOutlinedButton(
                {
                    // The FORMAT action runs only if confirm invokes the lambda; the dialog text
                    // is the same string as the button label.
                    confirm(formatText) {
                        model.action(CardAction.FORMAT)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = idle,
                role = RecorderActionRole.DANGER
            ) {
                // The spinner follows state.formatting only; whether the button is enabled still
                // comes from idle.
                if (state.formatting) {
                    CircularProgressIndicator(
                        Modifier.size(16.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Text(formatText)
            }
            val resetText = stringResource(R.string.card_factory_reset)
            RecorderOutlinedButton(
                {
                    confirm(resetText) {
                        // Reset uses the same idle gating and confirm path as format but shows no
                        // progress indicator.
                        model.action(CardAction.RESET)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = idle,
                role = RecorderActionRole.DANGER
            ) {
                Text(resetText)
            }
            }
        }
    }
}
