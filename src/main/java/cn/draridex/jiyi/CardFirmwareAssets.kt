/*
 * Builds a firmware catalog from the listed release identities, whose loader downloads the one
 * release with a matching asset and returns its bytes.
 */
package cn.draridex.jiyi

import android.content.Context
import java.io.File

fun cardFirmwareCatalog(context: Context): CardFirmwareCatalog {
    val remote = CardFirmwareDownload(File(context.filesDir, "card-firmware"))
    val releases = remote.releases()
    return CardFirmwareCatalog(releases.map { it.identity }) { asset ->
        remote.download(releases.single { it.identity.asset == asset }).bytes
    }
}
