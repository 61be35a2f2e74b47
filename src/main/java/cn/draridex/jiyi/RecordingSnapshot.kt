/*
 * Holds one immutable view of a recording session's state; every default is false, zero or empty,
 * so RecordingSnapshot() describes a recorder that is neither recording, paused nor preparing.
 */
package cn.draridex.jiyi

/**
 * As a data class, a new state is usually made with copy(), which carries over every field that is
 * not named.
 */
data class RecordingSnapshot(
    val isRecording: Boolean = false,
    val filePath: String = "",
    val startedAt: Long = 0,
    val error: String = "",
    val paused: Boolean = false,
    val elapsedMs: Long = 0,
    val amplitudes: List<Float> = emptyList(),
    val marks: List<Long> = emptyList(),
    val transcriptionLanguage: String = "",
    val isPreparing: Boolean = false,
    val inputName: String = "",
    val subtitle: String = "",
    val errorSummaryRes: Int = 0
)
