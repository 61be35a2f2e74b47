/*
 * Syncs the recording flag from a device refresh. While recording with known files, it snapshots a
 * baseline; once recording has stopped, it tries to import a completed recording.
 */
package cn.draridex.jiyi

private class BleRecordStateRefreshedUpdate(
    private val model: AlbetoDeviceModel,
    private val isRecording: Boolean,
) : () -> Unit {
    override operator fun invoke() {
        if (!model.state.value.connected) return
        model.mutable.value =
            model.state.value.copy(
                recording = isRecording,
            )
        // An empty file list gives no baseline, so begin is skipped.
        if (isRecording && model.state.value.files.isNotEmpty()) {
            model.state.value.device?.sn?.let { sn ->
                model.completedRecordings.begin(sn, model.state.value.files.map { "${it.session}:${it.bytes}" })
            }
        }
        if (!isRecording) model.importCompletedRecording()
    }
}
