/*
 * Renders the confirm button of the speaker-name sheet and starts SpeakerNameSheetConfirmClick when it
 * is tapped. The button is enabled only while the name is valid and no save is running. Its label
 * reads OK in deferred mode and Save otherwise.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SpeakerNameSheetActions(
    available: Boolean,
    valid: Boolean,
    deferred: Boolean,
    name: MutableState<String>,
    remember: MutableState<Boolean>,
    error: MutableState<String>,
    isSaving: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    onConfirm: suspend (String, Boolean) -> Unit,
) {
    RecorderTextButton({
        // The MutableState holders themselves are passed, not their values, so the confirm routine
        // gets the same objects the sheet reads.
        SpeakerNameSheetConfirmClick(
            scope = scope,
            savingState = isSaving,
            context = context,
            onConfirm = onConfirm,
            available = available,
            nameState = name,
            errorState = error,
            rememberPersonState = remember
        )()
    }, enabled = valid && !isSaving.value) { Text(stringResource(if (deferred) R.string.dialog_ok else R.string.editor_save)) }
}
