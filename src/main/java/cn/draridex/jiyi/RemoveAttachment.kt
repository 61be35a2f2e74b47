/*
 * Removes an attachment from the pool by id, then flags sync as changed.
 */
package cn.draridex.jiyi

import android.content.Context

internal fun removeAttachment(context: Context, file: ChatAttachment) {
    AttachmentPool(context).use { it.remove(file.id) }
    CloudSyncRuntime.changed(context)
}
