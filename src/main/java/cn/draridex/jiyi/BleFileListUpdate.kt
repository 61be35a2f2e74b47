/*
 * Applies a file list from the device. It clears the busy flag and the pending timeout, then
 * stores the recordings with the newest session first. While recording, it snapshots that list as
 * a baseline for completed recordings, then tries an import.
 */
package cn.draridex.jiyi

import com.tinnotech.penblesdk.entity.BleFile

private class BleFileListUpdate(
    private val model: AlbetoDeviceModel,
    private val files: List<BleFile>,
) : () -> Unit {
    override operator fun invoke() {
        // Lists that arrive after a disconnect are dropped.
        if (!model.state.value.connected) return
        model.timeout?.cancel()
        model.mutable.value =
            model.state.value.copy(
                operating = false,
                files = files.map { AlbetoRecording(it.sessionId, it.fileSize) }.sortedByDescending { it.session },
            )
        // The snapshot is keyed by device serial, with entries such as "12:4096" (session:bytes).
        if (model.state.value.recording == true) {
            model.state.value.device?.sn?.let { sn ->
                model.completedRecordings.begin(sn, model.state.value.files.map { "${it.session}:${it.bytes}" })
            }
        }
        model.importCompletedRecording()
    }
}
