/*
 * Holds probed details of a recording's audio file, where a size of -1 and null fields mark values
 * that are not known.
 */
package cn.draridex.jiyi

import java.io.File

data class RecordingAudioParameters(
    val file: File?,
    val size: Long = -1L,
    val modified: Long = 0L,
    val durationMs: Long? = null,
    val mime: String? = null,
    val sampleRate: Int? = null,
    val channels: Int? = null,
    val bitrate: Int? = null,
    val bits: Int? = null,
    val failed: Boolean = false,
    val codec: String? = null
)
