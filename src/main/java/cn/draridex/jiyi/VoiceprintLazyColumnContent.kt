/*
 * Builds the voiceprint dialog's lazy list as a function object that a LazyColumn applies to its
 * scope, emitting items in a fixed order: intro, one row per recorder label, enrollment, one row
 * per saved profile, then help. Selection, name, editing, deleting and help are MutableState
 * holders owned by the caller, so every row writes through to the same shared state. The library
 * State supplies the profile rows.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// List content of the voiceprint dialog: intro, recorder labels, enrollment, saved profiles and help.
@OptIn(ExperimentalLayoutApi::class)
internal class VoiceprintLazyColumnContent(
    private val labels: List<String>,
    private val idle: Boolean,
    private val library: State<VoiceprintLibrary>,
    private val controller: VoiceprintController,
    private val selected: MutableState<String>,
    private val name: MutableState<String>,
    private val record: HistoryRecord,
    private val editing: MutableState<VoiceprintProfile?>,
    private val editName: MutableState<String>,
    private val deleting: MutableState<VoiceprintProfile?>,
    private val help: MutableState<Boolean>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "intro") {
            VoiceprintIntro(idle = idle, library = library, controller = controller)
        }

        // Label keys share one key space with "intro", "enroll", "help" and the profile keys, and
        // LazyColumn fails on duplicate keys, so labelKey must never produce any of those values.
        lazyColumn.items(
            count = labels.size,
            key = { index -> labelKey(labels[index]) },
            contentType = { index -> labelContentType(labels[index]) }
        ) { index ->
            val label = labels[index]
            RecorderPickerChoice(
                title = label,
                detail = "",
                selected = selected.value == label,
                onClick = remember(idle, selected, label, name) {
                    ChoiceClick(idle = idle, label = label, selected = selected, name = name)
                }
            )
        }

        lazyColumn.item(key = "enroll") {
            VoiceprintItemsSection(
                labels = labels,
                name = name,
                idle = idle,
                selected = selected,
                controller = controller,
                record = record,
                library = library
            )
        }

        // The list is read into a local once, so the key, contentType and row lambdas all index
        // the same snapshot and cannot go out of range if the library changes in between.
        val profiles = library.value.profiles
        lazyColumn.items(
            count = profiles.size,
            key = { index -> voiceprintProfileKey(profiles[index]) },
            contentType = { index -> voiceprintProfileType(profiles[index]) }
        ) { index ->
            val profile = profiles[index]
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    profile.name,
                    style = MaterialTheme.typography.bodyLarge
                )
                // Actions wrap onto new lines when they exceed the width, spaced 8dp across and
                // 4dp down.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Gets the shared editing, editName and deleting holders, so its writes reach
                    // the caller.
                    ProfileActionButtons(
                        idle = idle,
                        profile = profile,
                        editing = editing,
                        editName = editName,
                        deleting = deleting
                    )
                }
            }
        }

        // Help always comes last, after every profile row.
        lazyColumn.item(key = "help") {
            HelpContent(help = help)
        }
    }
}

// Prefixed, so a label never gives "intro", "enroll", "help" or a "profile:" key.
private fun labelKey(label: String): Any = "label:$label"

private fun labelContentType(label: String): Any = "label"

/**
 * Picks a recorder label. A label that already carries a name puts it in the name field; a
 * numbered one leaves the field empty. Nothing changes while work is pending.
 */
private class ChoiceClick(
    private val idle: Boolean,
    private val label: String,
    private val selected: MutableState<String>,
    private val name: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (!idle) return
        selected.value = label
        name.value = referenceName(label).takeUnless { it == null || it.all(Char::isDigit) }.orEmpty()
    }
}

/**
 * The switch for automatic recognition in other records, off while work is pending.
 */
@Composable
private fun VoiceprintIntro(idle: Boolean, library: State<VoiceprintLibrary>, controller: VoiceprintController) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.voiceprint_auto), Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Switch(library.value.enabled, controller::setEnabled, enabled = idle)
    }
}

@Composable
private fun HelpContent(help: MutableState<Boolean>) {
    RecorderTextButton({ help.value = true }) { Text(stringResource(R.string.voiceprint_help)) }
}
