package cn.draridex.jiyi

import java.security.MessageDigest

class CardFirmwareCatalog(
    private val entries: List<CardFirmwareIdentity>,
    private val readAsset: (String) -> ByteArray,
) {
    fun resolve(name: String, original: ByteArray): CardFirmware {
        var data = original
        otaRequire(data.size in 72..CardFirmware.MAX_BYTES, "file")
        val digest = sha256(data)
        val identity = entries.filter { digest == it.sourceSha256 || digest == it.otaSha256 }.singleOrNull()
            ?: throw CardOtaFailure("package")
        otaRequire(identity.asset.matches(Regex("")), "file")
        // A source image is replaced by the bundled OTA package it maps to
        if (digest != identity.otaSha256) data = readAsset(identity.asset)
        otaRequire(data.size <= CardFirmware.MAX_BYTES && sha256(data) == identity.otaSha256, "file")
        val firmware = CardFirmware.parse(name, data)
        otaRequire(firmware.version == identity.packageVersion, "file")
        return firmware.copy(identity = identity)
    }

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "".format(it) }
    }
}
