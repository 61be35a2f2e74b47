/*
 * Describes a pooled attachment with its hash, timestamps and sync state; it counts as ready once
 * its text file exists on disk.
 */
package cn.draridex.jiyi

import java.io.File

internal data class PoolFile(
    val attachment: ChatAttachment,
    val hash: String,
    val created: Long,
    val deleted: Long = 0,
    val synced: Boolean = false,
    val description: String = "",
) {
    val ready: Boolean get() = File(attachment.textPath).isFile
}
