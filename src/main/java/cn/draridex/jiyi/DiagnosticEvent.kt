/*
 * Holds one diagnostic log entry; code and trace fields default to empty and numbers to zero, then
 * serialize as one tab-separated row.
 */
package cn.draridex.jiyi

data class DiagnosticEvent(
    val at: Long,
    val level: String,
    val event: String,
    val code: String = "",
    val traceId: String = "",
    val durationMs: Long = 0L,
    val status: Int = 0
) {
    fun line(): String = listOf(at, level, event, code, traceId, durationMs, status).joinToString("\t")
}
