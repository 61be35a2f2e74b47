/*
 * Matches a picked firmware file to exactly one known identity by SHA-256 digest, whether the file
 * is a source image or its OTA package, and returns the parsed OTA firmware with that identity
 * attached. select streams the file through a content resolver with a size cap. resolve then swaps
 * a source image for the bundled package via readAsset and checks the digest and version of what
 * it parses.
 */
package cn.draridex.jiyi

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

class CardFirmwareCatalog(
    private val entries: List<CardFirmwareIdentity>,
    private val readAsset: (String) -> ByteArray,
) {
    fun resolve(name: String, original: ByteArray): CardFirmware {
        var data = original
        otaRequire(data.size in 72..CardFirmware.MAX_BYTES, "file")
        val digest = sha256(data)
        // Zero or several matching entries both fail with "package".
        val identity = entries.filter { digest == it.sourceSha256 || digest == it.otaSha256 }.singleOrNull()
            ?: throw CardOtaFailure("package")
        otaRequire(identity.asset.matches(Regex("")), "file")
        // A source image is replaced by the bundled OTA package it maps to
        if (digest != identity.otaSha256) data = readAsset(identity.asset)
        // The replacement asset is rechecked against the OTA digest and the size cap before
        // parsing.
        otaRequire(data.size <= CardFirmware.MAX_BYTES && sha256(data) == identity.otaSha256, "file")
        val firmware = CardFirmware.parse(name, data)
        otaRequire(firmware.version == identity.packageVersion, "file")
        return firmware.copy(identity = identity)
    }

    // Reads a picked file, refusing anything larger than a firmware image, and resolves it by name.
    fun select(resolver: ContentResolver, uri: Uri): CardFirmware {
        // Without a display name, the URI's last path segment is used.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()
        val data = ByteArrayOutputStream()
        (resolver.openInputStream(uri) ?: throw CardOtaFailure("file")).use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // This is checked before each write, so the buffer never grows past MAX_BYTES.
                otaRequire(data.size() + read <= CardFirmware.MAX_BYTES, "file")
                data.write(buffer, 0, read)
            }
        }
        return resolve(name, data.toByteArray())
    }

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "".format(it) }
    }
}
