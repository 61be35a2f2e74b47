/*
 * Runs the rename on the IO dispatcher, then passes the renamed attachment to the callback back on
 * the caller's context.
 */
package cn.draridex.jiyi

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun renameAttachment(
    onRenamed: (ChatAttachment) -> Unit,
    context: Context,
    file: ChatAttachment,
    name: String,
) {
    onRenamed(
        withContext(Dispatchers.IO) {
            renamedAttachment(context, file, name)
        },
    )
}
