/*
 * One row in the trash, holding either a history record or a pending path.
 */
package cn.draridex.jiyi

internal data class TrashRow(
    val key: String,
    val title: String,
    val deletedAt: Long,
    val record: HistoryRecord? = null,
    val pendingPath: String? = null,
)
