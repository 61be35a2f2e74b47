/*
 * Stores progress for the current, still active transfer only, clamped so that 130 becomes 100,
 * then calls watchTransfer again with the same id.
 */
package cn.draridex.jiyi

private class DownloadProgressUpdate(
    private val id: Long,
    private val model: AlbetoDeviceModel,
    private val progress: Int,
) : () -> Unit {
    override operator fun invoke() {
        if (id != model.transferId || model.state.value.downloading == null) return
        model.mutable.value =
            model.state.value.copy(downloadProgress = progress.coerceIn(0, 100))
        model.watchTransfer(id)
    }
}
