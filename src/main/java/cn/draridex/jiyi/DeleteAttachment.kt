/*
 * Removes the attachment on the IO dispatcher, then reports its id to the callback on the caller's
 * context.
 */
package cn.draridex.jiyi

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAttachment(
    onDeleted: (String) -> Unit,
    file: ChatAttachment,
    context: Context,
) {
    withContext(Dispatchers.IO) {
        removeAttachment(context, file)
    }
    // Not reached if removal throws, so the callback sees only finished deletions.
    onDeleted(file.id)
}
