/*
 * Click action that wraps a retry of one attachment in attachmentPoolScreenChange. It passes along
 * the change permission, coroutine scope, working flag, revision counter and the
 * pool_saved_unreadable string id.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class RetryPoolAttachmentAction(
    private val context: Context,
    private val file: ChatAttachment,
    private val api: RecorderApi,
    private val allowChanges: Boolean,
    private val scope: CoroutineScope,
    private val working: MutableState<Boolean>,
    private val revision: MutableIntState
) : () -> Unit {
    /**
     * All inputs are fixed when the action is built, so a changed input needs a new instance.
     */
    override fun invoke() {
        attachmentPoolScreenChange(
            allowChanges,
            scope,
            working,
            context,
            revision,
            R.string.pool_saved_unreadable
        ) {
            retryPoolAttachment(context, file, api)
        }
    }
}
