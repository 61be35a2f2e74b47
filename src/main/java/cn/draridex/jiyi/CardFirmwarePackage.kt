/*
 * Checks that a firmware package byte array is internally consistent before use: a fixed 1024-byte
 * header, CRC32 values over the header, the data region and each file, and a table of distinct,
 * ordered, non-overlapping named entries. Every check reports through otaRequire with the same
 * "file" tag.
 */
package cn.draridex.jiyi

import java.util.zip.CRC32

internal object CardFirmwarePackage {
    fun validate(bytes: ByteArray) {
        with(CardOtaWire) {
            otaRequire(bytes.size >= 1024, "file")
            val headerSize = bytes.u16(10)
            val fileCount = bytes.u16(12)
            val tableOffset = bytes.u16(16)
            val dataOffset = bytes.u16(18)
            val totalSize = bytes.u32(20)
            otaRequire(headerSize == 1024 && tableOffset == 512 &&
                dataOffset == headerSize && fileCount in 1..16 &&
                totalSize == bytes.size.toLong(), "file")
            // Header CRC spans bytes 8 through 1023, leaving out the stored header CRC at offset
            // 4.
            otaRequire(crc(bytes, 8, headerSize - 8) == bytes.u32(4), "file")
            otaRequire(crc(bytes, dataOffset, bytes.size - dataOffset) == bytes.u32(24), "file")
            val names = linkedSetOf<String>()
            var cursor = dataOffset.toLong()
            repeat(fileCount) { index ->
                val entry = tableOffset + index * 32
                val nameBytes = bytes.copyOfRange(entry, entry + 12)
                val chars = nameBytes.takeWhile { it != 0.toByte() }
                otaRequire(chars.isNotEmpty() && chars.all { it in 32..126 }, "file")
                val name = chars.toByteArray().toString(Charsets.US_ASCII)
                otaRequire(name.matches(Regex("[A-Za-z0-9_.-]+")) && names.add(name), "file")
                val offset = bytes.u32(entry + 16)
                val size = bytes.u32(entry + 20)
                // Offsets must be 512-aligned and start at or after the previous entry's end, so
                // files ascend without overlapping and stay inside the array.
                otaRequire(size > 0 && offset >= cursor && offset % 512 == 0L &&
                    offset + size <= bytes.size, "file")
                otaRequire(crc(bytes, offset.toInt(), size.toInt()) == bytes.u32(entry + 28), "file")
                cursor = offset + size
            }
            // Needs ota.xml plus at least one other file.
            otaRequire("ota.xml" in names && names.size > 1, "file")
        }
    }

    private fun crc(bytes: ByteArray, offset: Int, size: Int): Long =
        CRC32().also { it.update(bytes, offset, size) }.value
}
