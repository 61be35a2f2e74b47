/*
 * Checks a raw card serial and returns its first ten bytes as text, or null when the length,
 * padding or character mix is wrong.
 */
package cn.draridex.jiyi

// Accepts ten ASCII letters/digits (at least one of each), optionally followed by five zero bytes.
internal fun recordingCardBusinessSn(bytes: ByteArray): String? {
    if (bytes.size != 10 && bytes.size != 15) return null
    if (bytes.size == 15 && bytes.drop(10).any { it.toInt() != 0 }) return null
    // Masking with 0xff keeps high bytes positive, so non-ASCII values fail the range test below.
    val visible = bytes.take(10).map { it.toInt() and 0xff }
    if (visible.any { it !in 0x30..0x39 && it !in 0x41..0x5a && it !in 0x61..0x7a }) return null
    if (visible.none { it in 0x30..0x39 }) return null
    if (visible.none { it in 0x41..0x5a || it in 0x61..0x7a }) return null
    return String(bytes.copyOfRange(0, 10), Charsets.US_ASCII)
}
