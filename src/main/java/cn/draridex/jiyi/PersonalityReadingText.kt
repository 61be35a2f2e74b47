/*
 * Renders a reading chunk as styled text. The chunk that starts the text is split at its first two
 * newlines into a green semibold title, a semibold subtitle and a plain body. Each part gets only
 * the piece of the source location that falls inside it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Maps a source location onto the [start, end) slice of the text, relative to that slice.
private fun personalityReadingTarget(
    location: SourceLocation?,
    start: Int,
    end: Int,
): SourceLocation? {
    if (location == null) return null
    val local_start = maxOf(location.start, start) - start
    val local_end = minOf(location.end, end) - start
    // An empty or negative range means no overlap. Location 0..4 against slice 5..8 gives 0 and
    // -1, so null; location 3..10 against slice 5..8 gives 0..3.
    return if (local_start < local_end) {
        location.copy(start = local_start, end = local_end)
    } else {
        null
    }
}

@Composable
internal fun PersonalityReadingText(row: ResultReadingRow, location: SourceLocation?) {
    val text = row.chunk.text
    // At the start of the text, the first line is the title and the second a subtitle.
    val first = if (row.chunk.start == 0) text.indexOf('\n') else -1
    // Later chunks, and a first chunk with no newline, render unsplit with the original location.
    if (first < 0) {
        SourceText(text, location)
        return
    }
    SourceText(
        text = text.substring(0, first),
        location = personalityReadingTarget(location, 0, first),
        color = recorderDarkGreen,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(6.dp))
    val second = text.indexOf('\n', first + 1)
    // With only one newline, everything after it is shown as plain body text.
    if (second < 0) {
        SourceText(
            text = text.substring(first + 1),
            location = personalityReadingTarget(location, first + 1, text.length),
        )
        return
    }
    SourceText(
        text = text.substring(first + 1, second),
        location = personalityReadingTarget(location, first + 1, second),
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(6.dp))
    SourceText(
        text = text.substring(second + 1),
        location = personalityReadingTarget(location, second + 1, text.length),
    )
}
