/*
 * One decoded OTA packet: its command byte (0–255) and payload.
 */
package cn.draridex.jiyi

data class CardOtaPacket(val command: Int, val payload: ByteArray)
