/*
 * Declares JNI entry points into the jiyi_card_ains library. The library loads once, when the
 * object is first used, and available reports whether that succeeded. If loading failed, calling
 * the external functions throws UnsatisfiedLinkError.
 */
package cn.draridex.jiyi

internal object CardAinsNative {
    private val loaded = runCatching { System.loadLibrary("jiyi_card_ains") }.isSuccess

    fun available(): Boolean = loaded

    external fun create(mode: Int): Long

    external fun processFrame(
        handle: Long,
        input: ShortArray,
        inputOffset: Int,
        output: ShortArray,
        outputOffset: Int,
    ): Int

    external fun reset(handle: Long, mode: Int): Int

    external fun destroy(handle: Long)

    external fun selfTest(): Int
}
