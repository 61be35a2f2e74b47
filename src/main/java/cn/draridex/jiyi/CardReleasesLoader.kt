/*
 * Function object that returns the release list from the controller's remote source.
 */
package cn.draridex.jiyi

private class CardReleasesLoader(private val controller: CardOtaController) : () -> List<CardFirmwareRelease> {
    override fun invoke(): List<CardFirmwareRelease> = controller.remote.releases()
}
