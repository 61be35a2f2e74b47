/*
 * Holds an immutable snapshot of the recorder's connection, storage, file list and download
 * progress, and derives flags that decide which actions are allowed.
 */
package cn.draridex.jiyi

import java.io.File

internal data class AlbetoState(
    val configured: Boolean = false,
    val scanning: Boolean = false,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val devices: List<AlbetoDevice> = emptyList(),
    val saved: List<AlbetoDevice> = emptyList(),
    val device: AlbetoDevice? = null,
    val battery: Int? = null,
    val charging: Boolean = false,
    val total: Long? = null,
    val free: Long? = null,
    val firmware: String = "",
    val recording: Boolean? = null,
    val files: List<AlbetoRecording> = emptyList(),
    val local: List<File> = emptyList(),
    val busy: Boolean = false,
    val downloading: Long? = null,
    val progress: Int = 0,
    val error: String = "",
) {
    /**
     * Commands need a live connection with no busy operation and no download in progress.
     */
    val canCommand: Boolean get() = connected && !busy && downloading == null
    /**
     * A null recording flag blocks downloads just like true does, so they wait until it is
     * explicitly false.
     */
    val canDownload: Boolean get() = canCommand && recording == false
}
