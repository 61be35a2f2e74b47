/*
 * Wraps downloading the selected release as a function, passing download progress into the UI
 * state while keeping the other fields.
 */
package cn.draridex.jiyi

internal class CardFirmwareDownload(
    private val controller: CardOtaController,
    private val selected: CardFirmwareRelease
) : () -> CardFirmware {
    override fun invoke(): CardFirmware =
        controller.remote.download(selected) { value ->
            controller.set(controller.ui.copy(progress = value))
        }
}
