/*
 * Forwards one decoded sample batch to a suspending chunk consumer.
 */
package cn.draridex.jiyi

// Wraps decoded samples as a 16 kHz mono chunk.
internal suspend fun sendPcmChunk(ss: ShortArray, send: suspend (Mp3PcmChunk) -> Unit) {
    send(Mp3PcmChunk(ss, 16000, 1))
}
