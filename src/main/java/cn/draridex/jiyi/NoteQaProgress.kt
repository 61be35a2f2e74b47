/*
 * Carries a stage number plus completed and total counts, defaulting to zero.
 */
package cn.draridex.jiyi

data class NoteQaProgress(
    val stage: Int,
    val completed: Int = 0,
    val total: Int = 0,
)
