/*
 * Suspends while the pool renames the file, closes the pool through use even if the rename throws,
 * and returns the pool's updated attachment.
 */
package cn.draridex.jiyi

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Renames the pooled file, then marks the pool as changed for cloud sync. */
private suspend fun renameAttachment(
    context: Context,
    file: ChatAttachment,
    name: String,
): ChatAttachment {
    val updated = AttachmentPool(context).use { it.rename(file.id, name) }
    // Reached only after a successful rename.
    CloudSyncRuntime.changed(context)
    return updated
}

/*
 * Runs the rename on the IO dispatcher, then passes the renamed attachment to the callback back on
 * the caller's context.
 */
internal suspend fun renameAttachment(
    onRenamed: (ChatAttachment) -> Unit,
    context: Context,
    file: ChatAttachment,
    name: String,
) {
    onRenamed(
        withContext(Dispatchers.IO) {
            renameAttachment(context, file, name)
        },
    )
}
