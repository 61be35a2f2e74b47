/*
 * Sorts import audio lists by mode; name mode uses a natural order that compares digit runs by
 * their value.
 */
package cn.draridex.jiyi

/** 按排序模式返回排序后的新列表，不改原列表。手动模式原样返回。 */
fun sortAudio(files: List<ImportAudio>, mode: AudioSort): List<ImportAudio> = when (mode) {
    AudioSort.MANUAL -> files
    // Times of zero or below sort last, and the stable sort keeps ties in input order.
    AudioSort.CREATED -> files.sortedBy { file -> file.time.takeIf { it > 0 } ?: Long.MAX_VALUE }
    AudioSort.NAME -> files.sortedWith { a, b -> naturalAudioNameCompare(a.name, b.name) }
}

/**
 * 音频名按数字块自然排序：比较时把名字（忽略大小写）拆成「数字」与「非数字」段，数字段按数值比较，
 * 这样 2 会排在 10 之前；其余段按字符串比较。
 */
fun naturalAudioNameCompare(left: String, right: String): Int {
    val digit = Regex("[0-9]+|[^0-9]+")
    val leftParts = digit.findAll(left.lowercase()).map { it.value }.toList()
    val rightParts = digit.findAll(right.lowercase()).map { it.value }.toList()
    for (index in 0 until minOf(leftParts.size, rightParts.size)) {
        val a = leftParts[index]
        val b = rightParts[index]
        val result = if (a.first().isDigit() && b.first().isDigit()) {
            val na = a.trimStart('0').ifEmpty { "0" }
            val nb = b.trimStart('0').ifEmpty { "0" }
            // Stripped digit runs compare by length, then by text, so "007" versus "10" puts 7
            // first without parsing, and "01" equals "1".
            na.length.compareTo(nb.length).takeIf { it != 0 } ?: na.compareTo(nb)
        } else {
            a.compareTo(b)
        }
        if (result != 0) return result
    }
    // When all shared parts match, fewer parts sort first, so "a" comes before "a1".
    return leftParts.size.compareTo(rightParts.size)
}
