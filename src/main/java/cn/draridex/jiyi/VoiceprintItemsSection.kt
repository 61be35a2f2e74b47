/*
 * Renders the voiceprint controls in a lazy list item: a hint, a name field, save and recognize
 * buttons, and the profile count. The field and the save button share the name state. Saving
 * passes the selected label and the typed name to controller.saveProfile for the given record.
 * Every input is disabled while idle is false.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cn.draridex.jiyi.R

@Composable
internal fun LazyItemScope.VoiceprintItemsSection(
    labels: List<String>,
    name: MutableState<String>,
    idle: Boolean,
    selected: MutableState<String>,
    controller: VoiceprintController,
    record: HistoryRecord,
    library: State<VoiceprintLibrary>
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The hint shows only when labels is empty, and the field and buttons still render below
        // it.
        if (labels.isEmpty()) Text(stringResource(R.string.voiceprint_need_segments), color = recorderMuted)
        OutlinedTextField(
            name.value,
            { name.value = it },
            Modifier.fillMaxWidth(),
            enabled = idle,
            label = { Text(stringResource(R.string.voiceprint_name)) },
            singleLine = true
        )
        // Save needs a non-blank selection and name; clearing name afterwards disables it again
        // until new text is typed.
        RecorderActionButton(
            text = stringResource(R.string.voiceprint_save),
            onClick = { controller.saveProfile(record, selected.value, name.value); name.value = "" },
            enabled = idle && selected.value.isNotBlank() && name.value.isNotBlank()
        )
        // Recognize stays off while the library is disabled or has zero profiles.
        RecorderActionButton(
            text = stringResource(R.string.voiceprint_recognize),
            onClick = { controller.recognize(record) },
            enabled = idle && library.value.enabled && library.value.profiles.isNotEmpty(),
            secondary = true
        )
        Text(stringResource(R.string.voiceprint_people, library.value.profiles.size), style = MaterialTheme.typography.titleSmall)
    }
}
