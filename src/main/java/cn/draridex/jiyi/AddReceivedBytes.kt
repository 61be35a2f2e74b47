/*
 * Records download progress, but ignores calls from a superseded epoch or for a session that is
 * not currently downloading.
 */
package cn.draridex.jiyi

import cn.draridex.jiyi.plaudlegacy.LegacyRecording

private suspend fun LegacyAlbetoModel.addReceivedBytes(id: Long, entry: LegacyRecording, received: Long) {
    if (id != epoch) return
    if (state.value.downloading == entry.session) {
        // The total is entry.bytes plus received, so 1000 and 200 give 1200.
        mutable.value = state.value.copy(downloadedBytes = entry.bytes + received)
    }
}
