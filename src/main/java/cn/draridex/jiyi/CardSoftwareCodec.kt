/*
 * Binds a native codec library: create returns a handle that decode writes samples into output
 * with, and destroy frees it.
 */
package cn.draridex.jiyi

internal object CardSoftwareCodec {
    /**
     * A load failure is caught here, so loaded stays false instead of throwing.
     */
    private val loaded = runCatching { System.loadLibrary("jiyi_card_codec") }.isSuccess
    fun available() = loaded
    external fun selfTest(): Int
    external fun probeLc3(sample: ByteArray): IntArray?
    external fun create(codec: Int, frameUs: Int): Long
    external fun decode(handle: Long, packet: ByteArray, output: ShortArray): Int
    external fun destroy(handle: Long)
}
