/*
 * Confirm-button handler. It raises the saving flag at once, then launches the confirm job in the
 * given scope, and that job lowers the flag when it finishes.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SpeakerNameSheetConfirmClick(
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val context: Context,
    private val onConfirm: suspend (String, Boolean) -> Unit,
    private val available: Boolean,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val rememberPersonState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is set synchronously before the launch, so suggestion picks are already blocked
        // before the coroutine starts running.
        savingState.value = true
        val confirmJob = SpeakerNameSheetConfirmJob(context, onConfirm, available, nameState, errorState, rememberPersonState, savingState)
        scope.launch { confirmJob.invoke(this) }
    }
}
