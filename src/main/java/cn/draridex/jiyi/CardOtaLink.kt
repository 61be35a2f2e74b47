/*
 * OTA transport: connect, write bytes, await packets; readModel throws unless overridden.
 */
package cn.draridex.jiyi

interface CardOtaLink : AutoCloseable {
    suspend fun connect(address: String)
    suspend fun write(bytes: ByteArray)
    suspend fun receive(): CardOtaPacket
    suspend fun readModel(): String = throw CardOtaFailure("model")
}
