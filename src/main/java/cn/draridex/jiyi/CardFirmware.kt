/*
 * Parses a firmware image, either plain or a package starting with "AOTA", into its bytes, a
 * printable version and a 16-byte vram block. It then checks a device's reported model and version
 * against an attached identity. parse leaves identity null, so model checks fail with "package"
 * until a copy carrying an identity is made.
 */
package cn.draridex.jiyi

import java.io.File

data class CardFirmware(
    val name: String,
    val bytes: ByteArray,
    val version: String,
    val vram: ByteArray,
    val identity: CardFirmwareIdentity? = null,
) {
    /**
     * A given GATT model must match on its own, and the trimmed reported model must match too
     * unless it is the test model.
     */
    fun checkModel(model: String, gattModel: String? = null) {
        val expected = identity ?: throw CardOtaFailure("package")
        val actual = model.trim()
        gattModel?.let { otaRequire(expected.matches(it), "model") }
        // The test model reports no real model, so the GATT model is checked instead
        otaRequire(expected.matches(if (actual == "xink_test") gattModel.orEmpty() else actual), "model")
    }

    fun checkReportedModel(model: String) {
        if (model.trim() != "xink_test") checkModel(model)
    }

    val deviceVersion: String get() = identity?.deviceVersion ?: version
    val displayVersion: String
        get() = identity?.let { "${it.model}${it.deviceVersion} ($version)" } ?: version

    fun checkInstalled(model: String, actualVersion: String, gattModel: String? = null) {
        checkModel(model, gattModel)
        otaRequire(actualVersion.trim() == deviceVersion, "version")
    }

    companion object {
        const val MAX_BYTES = 32 * 1024 * 1024
        fun read(file: File): CardFirmware {
            // File metadata is checked before reading, so an oversized file is never loaded into
            // memory.
            otaRequire(file.isFile && file.length() in 72..MAX_BYTES, "file")
            return parse(file.name, file.readBytes())
        }

        fun parse(name: String, data: ByteArray): CardFirmware {
            otaRequire(data.size in 72..MAX_BYTES, "file")
            val isAota = data.take(4).toByteArray().contentEquals("AOTA".toByteArray())
            if (isAota) CardFirmwarePackage.validate(data)
            // An AOTA version field ends at 0x60, so such packages need at least 96 bytes.
            otaRequire(!isAota || data.size >= 96, "file")
            // Zero-terminated ASCII version field; its offset depends on the package format
            val t = data.copyOfRange(if (isAota) 0x40 else 12, if (isAota) 0x60 else 16)
            // With no zero byte, the whole field is the version; a field holding "1.0" followed by
            // a zero gives length 3.
            val length = t.indexOf(0).let { if (it < 0) t.size else it }
            otaRequire(t.take(length).all { it >= ' '.code.toByte() && it < 0x7F }, "file")
            val version = String(t.copyOf(length), Charsets.US_ASCII).trim()
            otaRequire(version.isNotBlank(), "file")
            return CardFirmware(name, data.copyOf(), version, if (isAota) ByteArray(16) else data.copyOfRange(56, 72))
        }
    }
}
