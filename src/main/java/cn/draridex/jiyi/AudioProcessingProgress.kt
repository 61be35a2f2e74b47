/*
 * Immutable snapshot of one audio item's processing stage, progress and retry availability.
 */
package cn.draridex.jiyi

data class AudioProcessingProgress(
    val name: String,
    val stage: String,
    val progress: Double = 0.0,
    val canRetryNow: Boolean = false
)
