/*
 * Holds a transcription count alongside a duration in seconds, as a plain value.
 */
package cn.draridex.jiyi

data class AudioTranscriptionUsage(
    val count: Int,
    val seconds: Double,
)
