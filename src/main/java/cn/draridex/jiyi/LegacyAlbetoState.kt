/*
 * Immutable snapshot of a device session: scan results, connection flags, battery and storage
 * figures, remote recordings, local files, download progress and last error.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyRecording
import java.io.File

data class LegacyAlbetoState(
    val devices: List<LegacyAlbetoDevice> = emptyList(),
    val scanning: Boolean = false,
    val connecting: Boolean = false,
    val connected: Boolean = false,
    val busy: Boolean = false,
    val device: LegacyAlbetoDevice? = null,
    val battery: Int? = null,
    val charging: Boolean = false,
    val free: Long? = null,
    val total: Long? = null,
    val recording: Boolean? = null,
    val files: List<LegacyRecording> = emptyList(),
    val local: List<File> = emptyList(),
    val downloading: Long? = null,
    val received: Long = 0L,
    val error: String = ""
) {
    /**
     * True only while connected, not busy and with no download set; connected with downloading = 5
     * still gives false.
     */
    val canCommand: Boolean get() = connected && !busy && downloading == null
}
