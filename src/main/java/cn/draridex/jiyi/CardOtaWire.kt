/*
 * Encodes and decodes the little-endian OTA wire format: packet builds the header that
 * CardOtaDecoder parses, tlv builds type-length-value records that fields splits back, and every
 * read is bounds-checked through otaRequire.
 */
package cn.draridex.jiyi

object CardOtaWire {
    fun u16(b: ByteArray, at: Int): Int {
        otaRequire(at >= 0 && at + 2 <= b.size)
        // Bytes 0x34, 0x12 give 0x1234.
        return (b[at].toInt() and 255) or ((b[at + 1].toInt() and 255) shl 8)
    }

    fun u32(b: ByteArray, at: Int): Long {
        otaRequire(at >= 0 && at + 4 <= b.size)
        // Masking with 255 stops sign extension, so bytes 01 00 00 80 give 0x80000001 as a
        // positive Long.
        return (0..3).fold(0L) { v, i -> v or ((b[at + i].toLong() and 255) shl i * 8) }
    }

    @JvmName("u16At") fun ByteArray.u16(at: Int) = u16(this, at)
    @JvmName("u32At") fun ByteArray.u32(at: Int) = u32(this, at)

    /**
     * Keeps the low count bytes, least significant first; le(0x1234, 2) is 34 12.
     */
    fun le(value: Long, count: Int) = ByteArray(count) { ((value ushr it * 8).toInt() and 255).toByte() }

    fun tlv(type: Int, value: ByteArray) = byteArrayOf(type.toByte()) + le(value.size.toLong(), 2) + value

    fun packet(command: Int, payload: ByteArray = byteArrayOf()): ByteArray {
        otaRequire(payload.size <= 65535)
        return byteArrayOf(0x09, command.toByte(), 0x80.toByte()) + le(payload.size.toLong(), 2) + payload
    }

    fun fields(payload: ByteArray): Map<Int, ByteArray> {
        val result = mutableMapOf<Int, ByteArray>()
        var at = 0
        while (at < payload.size) {
            otaRequire(payload.size - at >= 3)
            val type = payload[at].toInt() and 255
            val size = u16(payload, at + 1)
            at += 3
            // Rejects a length that runs past the payload and any repeated type.
            otaRequire(size <= payload.size - at && type !in result)
            result[type] = payload.copyOfRange(at, at + size)
            at += size
        }
        return result
    }

    fun field(fields: Map<Int, ByteArray>, type: Int, size: Int): ByteArray {
        val value = fields[type]
        otaRequire(value != null && value.size == size)
        return value!!
    }
}
