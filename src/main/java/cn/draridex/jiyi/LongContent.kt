package cn.draridex.jiyi

// Splits text into chunks of at most `limit` chars, preferring to break after a newline
// in the second half of a chunk and never splitting a surrogate pair.
fun longTextChunks(text: String, limit: Int = 1200): List<TextChunk> {
    // At least 2, so stepping back over a surrogate pair still leaves a non-empty chunk and the
    // loop keeps advancing.
    require(limit >= 2)
    if (text.isEmpty()) return listOf(TextChunk(0, ""))
    val chunks = ArrayList<TextChunk>()
    var start = 0
    while (start < text.length) {
        var end = (start + limit).coerceAtMost(text.length)
        if (end < text.length) {
            val newline = text.lastIndexOf('\n', startIndex = end - 1)
            if (newline >= start + limit / 2) end = newline + 1
            // text[end] is in range because end < length.
            if (text[end - 1].isHighSurrogate() && text[end].isLowSurrogate()) end--
        }
        chunks += TextChunk(start, text.substring(start, end))
        start = end
    }
    return chunks
}
