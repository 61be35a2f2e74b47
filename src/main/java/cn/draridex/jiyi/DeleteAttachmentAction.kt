/*
 * Builds the handler that confirms a deletion. It first clears the deleting state, whether or not
 * changes are allowed, to close the confirmation. It then hands the delete to attachmentPoolScreenChange,
 * along with the working and revision state and the delete-failed message.
 */
package cn.draridex.jiyi

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private fun deleteAttachmentAction(
    deleting: MutableState<ChatAttachment?>,
    onDeleted: (String) -> Unit,
    file: ChatAttachment,
    context: Context,
    allowChanges: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    revision: MutableIntState,
): () -> Unit = {
    deleting.value = null
    attachmentPoolScreenChange(
        allowChanges = allowChanges,
        scope = scope,
        working = working,
        context = context,
        revision = revision,
        errorRes = R.string.feedback_delete_failed,
    ) {
        deleteAttachment(onDeleted, file, context)
    }
}
