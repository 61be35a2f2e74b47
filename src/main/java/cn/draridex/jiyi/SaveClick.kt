/*
 * Runs a save on click. It marks saving, launches onConfirm in the given scope, turns a failure
 * into an error message, and always clears saving at the end.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal class SaveClick(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val onConfirm: suspend (String, Boolean) -> Unit,
    private val available: Boolean,
    private val context: Context,
    private val name: MutableState<String>,
    private val rememberPerson: MutableState<Boolean>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // This is set before launching, so both buttons disable before onConfirm starts.
        saving.value = true
        scope.launch {
            try {
                // The name is trimmed, and rememberPerson is sent as false whenever available is
                // false.
                onConfirm(name.value.trim(), rememberPerson.value && available)
            } catch (cancelled: CancellationException) {
                // Rethrowing lets coroutine cancellation propagate instead of surfacing as a save
                // error.
                throw cancelled
            } catch (failure: Exception) {
                // A MeetingEditException supplies its own message resource; any other exception
                // shows editor_save_failed.
                error.value = context.getString(
                    (failure as? MeetingEditException)?.messageRes ?: R.string.editor_save_failed,
                )
            } finally {
                saving.value = false
            }
        }
    }
}
