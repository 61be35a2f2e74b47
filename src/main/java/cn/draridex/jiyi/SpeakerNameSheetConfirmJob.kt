/*
 * Coroutine body behind the confirm button. It reviews the trimmed name remotely and passes it to
 * onConfirm when there is no rejection. Rejections and thrown errors become a message in
 * errorState, and the saving flag is cleared however the run ends.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class SpeakerNameSheetConfirmJob(
    private val context: Context,
    private val onConfirm: suspend (String, Boolean) -> Unit,
    private val available: Boolean,
    private val nameState: MutableState<String>,
    private val errorState: MutableState<String>,
    private val rememberPersonState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        try {
            val name = nameState.value.trim()
            // A non-zero result is the string resource of the rejection reason.
            val errorRes = SavedContentReview.reviewRemote(context, "speaker_name", name)
            if (errorRes == 0) {
                // The remember-person flag is passed as true only when available is also true, so
                // the toggle has no effect when the option is unavailable.
                onConfirm(nameState.value.trim(), rememberPersonState.value && available)
            } else {
                errorState.value = context.getString(errorRes)
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate instead of being shown as a save failure.
            throw error
        } catch (error: Exception) {
            // An exception of type MeetingEditException shows its own messageRes text. Any other
            // exception shows the generic save-failed message.
            errorState.value = context.getString((error as? MeetingEditException)?.messageRes ?: R.string.editor_save_failed)
        } finally {
            // Runs after approval, rejection, failure and cancellation alike, so suggestion picks
            // and the saving UI are re-enabled in every case.
            savingState.value = false
        }
    }
}
