/*
 * Formats one byte as two lowercase hex digits, so -1 becomes ff.
 */
package cn.draridex.jiyi

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte) = "%02x".format(b)
}
