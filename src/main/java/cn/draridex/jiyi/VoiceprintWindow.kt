/*
 * Immutable record pairing a speaker label with a start and end time in milliseconds.
 */
package cn.draridex.jiyi

data class VoiceprintWindow(
    val speaker: String,
    val startMs: Long,
    val endMs: Long,
)
