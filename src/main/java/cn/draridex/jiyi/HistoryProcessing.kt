/*
 * A pending item counts as processing only while active, without error, and at a listed or
 * fallback path.
 */
package cn.draridex.jiyi

internal data class HistoryProcessing(
    val active: Boolean,
    val paths: Set<String>,
    val fallbackPath: String,
) {
    fun includes(record: PendingRecord): Boolean =
        active && record.error.isBlank() && (record.path in paths || record.path == fallbackPath)
}
