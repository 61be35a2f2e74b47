/*
 * Splits text into spans that each begin at a speakerLabelPattern match, and gives every distinct
 * speaker its own color from a fixed palette.
 */
package cn.draridex.jiyi

fun speakerHighlights(text: String): List<SpeakerHighlight> {
    val matches = speakerLabelPattern.findAll(text).toList()
    val palette = longArrayOf(
        0xFFFFF2A8,
        0xFFD7F5C5,
        0xFFCDEEFF,
        0xFFFFDDE9,
        0xFFE7DEFF,
        0xFFFFE1BC,
        0xFFBCECE4,
        0xFFD9E3FF,
        0xFFF1ECC6,
        0xFFF2CEF5,
    )
    val assigned = LinkedHashMap<String, Long>()
    return matches.mapIndexed { index, match ->
        val key = match.groupValues[1].lowercase().replace(Regex("\\s+"), "")
        // New keys take colors in first-seen order, so an eleventh distinct key wraps back to the
        // first color.
        val color = assigned.getOrPut(key) { palette[assigned.size % palette.size] }
        SpeakerHighlight(
            match.range.first,
            matches.getOrNull(index + 1)?.range?.first ?: text.length,
            color,
        )
    }
}
