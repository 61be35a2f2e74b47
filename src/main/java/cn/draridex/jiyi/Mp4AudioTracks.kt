/*
 * Tells whether an MP4 has audio tracks, reading only a byte prefix of the file. inspect walks the
 * box tree from moov through each trak, mdia and hdlr, using boxes to yield each box's type,
 * content start and end within a range. typeAt then reads each track's four-letter handler type.
 */
package cn.draridex.jiyi

import java.nio.ByteBuffer

internal enum class Mp4AudioTracks {
    PRESENT,
    ABSENT,
    UNKNOWN,
    ;

    companion object {
        fun inspect(prefix: ByteArray): Mp4AudioTracks {
            val bytes = ByteBuffer.wrap(prefix)
            // A moov box whose declared size passes the end of the prefix is never yielded, so a
            // cut-off header gives UNKNOWN.
            val moov = boxes(bytes, 0, prefix.size).firstOrNull { it.type == "moov" }
                ?: return UNKNOWN
            val handlers = boxes(bytes, moov.content, moov.end)
                .filter { it.type == "trak" }
                .map { track ->
                    boxes(bytes, track.content, track.end).firstOrNull { it.type == "mdia" }
                        ?.let { mdia ->
                            boxes(bytes, mdia.content, mdia.end).firstOrNull { it.type == "hdlr" }
                        }
                        ?.takeIf { it.end - it.content >= 12 }
                        ?.let { typeAt(bytes, it.content + 8) }
                }
                .toList()
            // Any sound handler gives PRESENT, but ABSENT needs a video handler and a readable
            // handler in every track.
            return when {
                "soun" in handlers -> PRESENT
                "vide" in handlers && null !in handlers -> ABSENT
                else -> UNKNOWN
            }
        }

        private fun boxes(bytes: ByteBuffer, start: Int, end: Int): Sequence<Box> = sequence {
            var position = start
            while (end - position >= 8) {
                val size32 = bytes.getInt(position).toLong() and 0xffff_ffffL
                // A size of 1 means a 64-bit size follows the type; 0 means the box runs to the end.
                val headerSize = if (size32 == 1L) 16 else 8
                if (end - position < headerSize) break
                val size = when (size32) {
                    0L -> (end - position).toLong()
                    1L -> bytes.getLong(position + 8)
                    else -> size32
                }
                // A box smaller than its own header, or one running past end, stops the walk
                // instead of being yielded. For example, size 24 at position 0 yields content 8
                // and end 24.
                if (size < headerSize || size > end - position) break
                val boxEnd = position + size.toInt()
                yield(Box(typeAt(bytes, position + 4), position + headerSize, boxEnd))
                position = boxEnd
            }
        }

        private fun typeAt(bytes: ByteBuffer, offset: Int): String =
            String(bytes.array(), offset, 4, Charsets.US_ASCII)

        private data class Box(val type: String, val content: Int, val end: Int)
    }
}
