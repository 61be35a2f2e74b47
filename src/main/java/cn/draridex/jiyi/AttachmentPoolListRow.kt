/*
 * Bundles a pool file with its detected attachment type and ready flag.
 */
package cn.draridex.jiyi

internal data class AttachmentPoolListRow(
    val file: PoolFile,
    val fileType: AttachmentFileType,
    val ready: Boolean
)
