/*
 * Applies the reply to a record-start command: status 0 means success, and any other value keeps
 * the old recording flag and shows a failure message.
 */
package cn.draridex.jiyi

private class BleRecordStartUpdate(
    private val model: AlbetoDeviceModel,
    private val status: Int,
) : () -> Unit {
    override operator fun invoke() {
        if (!model.state.value.connected) return
        model.timeout?.cancel()
        // On success, the current files are snapshotted as the baseline before recording is marked
        // true.
        if (status == 0) {
            model.state.value.device?.sn?.let { sn ->
                model.completedRecordings.begin(sn, model.state.value.files.map { "${it.session}:${it.bytes}" })
            }
        }
        // An empty message on success clears any earlier failure text.
        model.mutable.value =
            model.state.value.copy(
                operating = false,
                recording = if (status == 0) true else model.state.value.recording,
                operationMessage = if (status == 0) "" else model.text(R.string.albeto_operation_failed),
            )
    }
}
