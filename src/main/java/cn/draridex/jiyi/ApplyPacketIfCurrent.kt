/*
 * Passes a packet to applyPacket only when its epoch id is still current.
 */
package cn.draridex.jiyi

private suspend fun LegacyAlbetoModel.applyPacketIfCurrent(id: Long, packet: ByteArray) {
    if (id != epoch) return
    applyPacket(packet)
}
