/*
 * Ends a failed download. Ids from earlier transfers are ignored; otherwise it cancels the
 * transfer timeout, clears downloading and shows a failure message.
 */
package cn.draridex.jiyi

private class DownloadErrorUpdate(
    private val id: Long,
    private val model: AlbetoDeviceModel,
) : () -> Unit {
    override operator fun invoke() {
        if (id != model.transferId) return
        model.transferTimeout?.cancel()
        model.mutable.value =
            model.state.value.copy(
                downloading = null,
                operationMessage = model.text(R.string.albeto_download_failed),
            )
    }
}
