/*
 * Runs one change of the attachment pool screen: a retry, rename or delete. It is refused while
 * another change runs or when changes are not allowed. Success shows the saved toast, a failure is
 * reported under "attachment-pool-" plus the error resource id, and either way the working flag
 * clears and the revision counter is bumped so the list reloads.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun attachmentPoolScreenChange(
    allowChanges: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    context: Context,
    revision: MutableIntState,
    errorRes: Int,
    work: suspend () -> Unit,
) {
    if (working.value || !allowChanges) return
    working.value = true
    scope.launch {
        try {
            work()
            TopToast.show(context.getString(R.string.account_saved))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen cancels the work instead of
            // reporting it as a failure.
            throw e
        } catch (e: Exception) {
            RecorderFeedback.show(RecorderFailure("attachment-pool-$errorRes", e.localizedMessage.orEmpty(), context.getString(errorRes)))
        } finally {
            // Success and failure both clear the flag and bump refresh, so the list reloads even
            // when the work threw partway through.
            working.value = false
            revision.intValue++
        }
    }
}
