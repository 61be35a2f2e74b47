/*
 * Buffers incoming bytes and cuts them into packets of 0x09, command, 0x80, a little-endian u16
 * length and payload; a short tail waits for the next append.
 */
package cn.draridex.jiyi

class CardOtaDecoder {
    private var pending = byteArrayOf()

    fun append(data: ByteArray): List<CardOtaPacket> {
        otaRequire(pending.size + data.size <= 128 * 1024 + 8)
        pending += data
        val result = mutableListOf<CardOtaPacket>()
        while (pending.size >= 5) {
            // A wrong marker throws instead of skipping ahead to resynchronise.
            otaRequire(pending[0] == 0x09.toByte() && pending[2].toInt() and 0xff == 0x80)
            val size = CardOtaWire.u16(pending, 3)
            val total = 5 + size
            if (pending.size < total) break
            result += CardOtaPacket(pending[1].toInt() and 0xff, pending.copyOfRange(5, total))
            pending = pending.copyOfRange(total, pending.size)
        }
        return result
    }
}
