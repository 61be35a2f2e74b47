/*
 * Handles a record-stop report: if connected, keeps non-empty sessions as completed, clears
 * recording flags, then refreshes.
 */
package cn.draridex.jiyi

internal suspend fun AlbetoDeviceModel.bleRecordStop(fileExist: Boolean, fileSize: Long, sessionId: Long) {
    if (!state.value.connected) return
    if (fileExist && fileSize > 0) completedSessions.add(sessionId)
    timeout?.cancel()
    mutable.value = state.value.copy(recording = false, recordPending = false)
    refresh()
}
