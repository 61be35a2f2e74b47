/*
 * Implements CardAinsBackend by calling CardAinsNative. Only successful calls are recorded in
 * CardAinsStats: a nonzero handle from create, a zero status from reset and a non-negative count
 * from processFrame. destroy records nothing.
 */
package cn.draridex.jiyi

internal object NativeCardAinsBackend : CardAinsBackend {
    override fun create(mode: CardAinsMode): Long {
        val handle = CardAinsNative.create(mode.nativeValue)
        if (handle != 0L) CardAinsStats.recordCreate(mode)
        return handle
    }

    override fun reset(handle: Long, mode: CardAinsMode): Boolean {
        val reset = CardAinsNative.reset(handle, mode.nativeValue) == 0
        if (reset) CardAinsStats.recordReset(mode)
        return reset
    }

    override fun processFrame(
        handle: Long,
        input: ShortArray,
        inputOffset: Int,
        output: ShortArray,
        outputOffset: Int,
    ): Int {
        val processed = CardAinsNative.processFrame(
            handle,
            input,
            inputOffset,
            output,
            outputOffset,
        )
        if (processed >= 0) CardAinsStats.recordFrame()
        return processed
    }

    override fun destroy(handle: Long) {
        CardAinsNative.destroy(handle)
    }
}
