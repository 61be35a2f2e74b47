/*
 * Confirm button that is enabled only while the caller's valid flag is true and no save is
 * running. A click hands the shared state to a SaveClick, which performs the save. Its label uses
 * the same deferred choice as ButtonLabel.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.CoroutineScope

private class SaveButton(
    private val valid: Boolean,
    private val saving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onConfirm: suspend (String, Boolean) -> Unit,
    private val available: Boolean,
    private val context: Context,
    private val name: MutableState<String>,
    private val rememberPerson: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val deferred: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val canSave = valid && !saving.value
        RecorderTextButton(
            onClick = SaveClick(scope, saving, onConfirm, available, context, name, rememberPerson, error),
            enabled = canSave,
        ) {
            Text(
                stringResource(
                    if (deferred) R.string.dialog_ok else R.string.editor_save,
                ),
            )
        }
    }
}
