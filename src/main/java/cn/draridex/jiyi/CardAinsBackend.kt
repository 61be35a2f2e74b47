/*
 * Describes a handle-based AINS engine. create returns a handle, frames are processed against it,
 * reset switches its mode, and destroy frees it.
 */
package cn.draridex.jiyi

interface CardAinsBackend {
    fun create(mode: CardAinsMode): Long
    fun processFrame(handle: Long, input: ShortArray, inputOffset: Int, output: ShortArray, outputOffset: Int): Int
    fun reset(handle: Long, mode: CardAinsMode): Boolean
    fun destroy(handle: Long)
}
