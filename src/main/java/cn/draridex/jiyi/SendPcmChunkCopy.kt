/*
 * Builds a fresh array, so the sent chunk never shares ss with the caller.
 */
package cn.draridex.jiyi

// Sends only the first `count` samples as a 16 kHz mono chunk.
internal suspend fun sendPcmChunkCopy(ss: ShortArray, count: Int, send: suspend (Mp3PcmChunk) -> Unit) {
                // If count exceeds ss.size, copyOf pads with zeros; a negative count throws.
                send(Mp3PcmChunk(ss.copyOf(count), 16000, 1))
            }
