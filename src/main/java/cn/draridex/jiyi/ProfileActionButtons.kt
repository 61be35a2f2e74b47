/*
 * Places edit and delete text buttons for one voiceprint profile in a flow row. Neither button
 * changes the profile itself; each only writes shared state (editing plus editName, or deleting)
 * for other code to act on. Both are disabled when idle is false.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun FlowRowScope.ProfileActionButtons(
    idle: Boolean,
    profile: VoiceprintProfile,
    editing: MutableState<VoiceprintProfile?>,
    editName: MutableState<String>,
    deleting: MutableState<VoiceprintProfile?>
) {
    RecorderTextButton(onClick = editProfileAction(profile, editing, editName), enabled = idle) {
        Text(stringResource(R.string.voiceprint_edit))
    }
    RecorderTextButton(onClick = deleteProfileAction(profile, deleting), enabled = idle) {
        Text(stringResource(R.string.voiceprint_delete))
    }
}
