/*
 * Maps a quoted excerpt back to the field of a recording result it came from, and renders text
 * with speaker highlights, a highlighted excerpt and clickable speaker labels. When locateSource
 * is given a field and an offset, it uses them. For the transcript, it checks the offset or looks
 * for a unique match. For the combined summary view, it rebuilds that view, walks its entries by
 * offset and converts the position into the stored field's coordinates. Otherwise it falls back to
 * the first field that contains the trimmed excerpt. SourceText takes such a location, highlights
 * its range and scrolls its first line into view once the text has been laid out.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Returns a field key such as "summary", "key2" or "owner0", with a start and an exclusive end
 * inside that field's stored text. It returns null when the excerpt is blank or cannot be pinned
 * down. sourceStart is read only on the transcript and summary paths.
 */
fun locateSource(
    result: RecordingResult,
    excerpt: String,
    sourceField: String = "",
    sourceStart: Int = 0
): SourceLocation? {
    val target = excerpt
    if (target.isBlank()) return null
    if (sourceField == "transcript") {
        return sourceLocation("transcript", result.transcript, target, sourceStart)
    }
    if (sourceField == "summary") {
        val insights = insightText(result)
        // Rebuilds the summary view text with one newline between non-blank blocks. sourceStart
        // must point at the exact excerpt in this text; otherwise the location is rejected rather
        // than guessed.
        val text = listOf(
            result.summary,
            insights,
            result.keyPoints.joinToString("\n"),
            result.actionItems.joinToString("\n")
        ).filter { it.isNotBlank() }.joinToString("\n")
        if (sourceStart < 0 || !text.startsWith(target, sourceStart)) return null
        val range = sourceStart until sourceStart + target.length
        // Each entry holds a field key, its displayed text and the length of a speaker prefix.
        // Entries are listed in the same order as the view, so their lengths can be summed into
        // offsets.
        val groups = buildList {
            if (result.summary.isNotBlank()) add(Triple("summary", result.summary, 0))
            if (insights.isNotBlank()) {
                result.speakerSummaries.forEachIndexed { index, value ->
                    add(Triple("speaker$index", "${value.speaker}: ${value.summary}", value.speaker.length))
                }
                result.decisions.forEachIndexed { index, value -> add(Triple("decision$index", value, 0)) }
                result.keywords.forEachIndexed { index, value -> add(Triple("keyword$index", value, 0)) }
                result.tasks.forEachIndexed { index, value -> add(Triple("task$index", value.text(), 0)) }
                result.speakerPersonalities.forEachIndexed { index, value ->
                    add(Triple("personality$index", "${value.speaker}: ${value.analysis}", value.speaker.length))
                }
            }

            if (result.keyPoints.any { it.isNotBlank() }) {
                result.keyPoints.forEachIndexed { index, value -> add(Triple("key$index", value, 0)) }
            }

            if (result.actionItems.any { it.isNotBlank() }) {
                result.actionItems.forEachIndexed { index, value ->
                    val field = if (result.tasks.isEmpty()) "action$index" else "task$index"
                    add(Triple(field, value, 0))
                }
            }
        }

        // offset is where the current entry starts in the view, and each step adds the entry
        // length plus one for the newline. The excerpt must lie wholly inside one entry, so an
        // excerpt spanning two entries matches none and ends at null.
        var offset = 0
        groups.forEach { (field, value, prefixLength) ->
            val end = offset + value.length
            if (range.first >= offset && range.last < end) {
                var localStart = range.first - offset
                // Shown as "speaker: text" but stored as "speaker\ntext", one character shorter.
                if (field.startsWith("speaker") || field.startsWith("personality")) {
                    // Example: speaker "Ann" is shown as "Ann: hi", so a start of 5 on 'h' becomes
                    // 4 in "Ann\nhi". An excerpt lying in the name alone keeps its offset. One
                    // reaching into ": " has no stored counterpart and is rejected.
                    if (localStart >= prefixLength + 2) {
                        localStart--
                    } else if (localStart + target.length > prefixLength) {
                        return null
                    }
                }
                if (field.startsWith("task")) {
                    val task = result.tasks.getOrNull(field.removePrefix("task").toIntOrNull() ?: -1)
                    if (task != null && value == task.text()) {
                        // start is the excerpt's offset relative to the current part. Each
                        // non-blank part is tried in order, and start drops by that part's length
                        // plus three separator characters before the next one. The result key
                        // names the part, for example "deadline1".
                        var start = localStart
                        listOf(
                            "task" to task.task,
                            "owner" to task.owner,
                            "deadline" to task.deadline
                        ).filter { it.second.isNotBlank() }.forEach { (part, partValue) ->
                            val partStart = start
                            if (partStart >= 0 && partValue.startsWith(target, partStart)) {
                                return SourceLocation("${part}${field.removePrefix("task")}", partStart, partStart + target.length)
                            }
                            start -= partValue.length + 3
                        }
                    }
                    // A task entry whose text no longer matches, or an excerpt not found within
                    // any single part, yields null rather than a whole-task location.
                    return null
                }
                return SourceLocation(field, localStart, localStart + target.length)
            }
            offset = end + 1
        }
        return null
    }
    // Without a known source field, take the first field containing the trimmed excerpt.
    val candidates = buildList {
        add("summary" to result.summary)
        addAll(result.keyPoints.mapIndexed { index, value -> "key$index" to value })
        if (result.tasks.isEmpty()) {
            addAll(result.actionItems.mapIndexed { index, value -> "action$index" to value })
        }
        addAll(result.speakerSummaries.mapIndexed { index, value ->
            "speaker$index" to "${value.speaker}\n${value.summary}"
        })
        addAll(result.speakerPersonalities.mapIndexed { index, value ->
            "personality$index" to "${value.speaker}\n${value.analysis}"
        })
        addAll(result.decisions.mapIndexed { index, value -> "decision$index" to value })
        addAll(result.keywords.mapIndexed { index, value -> "keyword$index" to value })
        addAll(result.tasks.flatMapIndexed { index, task ->
            listOf(
                "task$index" to task.task,
                "owner$index" to task.owner,
                "deadline$index" to task.deadline
            )
        })
        add("transcript" to result.transcript)
    }

    return candidates.firstNotNullOfOrNull { (field, value) ->
        val start = value.indexOf(target.trim())
        if (start >= 0) SourceLocation(field, start, start + target.trim().length) else null
    }
}

/**
 * Prefers the exact given start; otherwise it accepts the excerpt only if it occurs exactly once.
 * Example: with text "ab ab", target "ab" and start 1, the first test fails and a second match is
 * found at 3, so the result is null.
 */
private fun sourceLocation(field: String, text: String, target: String, start: Int): SourceLocation? {
    if (start >= 0 && text.startsWith(target, start)) {
        return SourceLocation(field, start, start + target.length)
    }
    val first = text.indexOf(target)
    return if (first >= 0 && text.indexOf(target, first + 1) < 0) {
        SourceLocation(field, first, first + target.length)
    } else {
        null
    }
}

@Composable
fun SourceText(
    text: String,
    location: SourceLocation?,
    highlightSpeakers: Boolean = false,
    fontSize: TextUnit = TextUnit.Unspecified,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    preparedHighlights: List<SpeakerHighlight>? = null,
    onSpeakerChange: ((String) -> Unit)? = null,
    linkedSpeakers: List<Pair<IntRange, String>>? = null,
    textAlign: TextAlign = TextAlign.Unspecified
) {
    // Prepared highlights replace the ones computed from the text. With highlightSpeakers off, no
    // highlights are drawn.
    val highlights = remember(highlightSpeakers, text, preparedHighlights) {
        if (highlightSpeakers) preparedHighlights ?: speakerHighlights(text) else emptyList()
    }
    val requester = remember { BringIntoViewRequester() }
    // Holds the latest layout, written only while a location is set, so the scroll effect waits
    // for a measured layout.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // Reruns when the location or the layout changes. It asks the parent to scroll the line
    // holding the excerpt's start into view, adding 32 extra pixels below it as margin.
    LaunchedEffect(location, layout.value) {
        val selected = location ?: return@LaunchedEffect
        val result = layout.value ?: return@LaunchedEffect
        val line = result.getLineForOffset(selected.start)
        requester.bringIntoView(
            Rect(
                left = 0f,
                top = result.getLineTop(line),
                right = result.size.width.toFloat(),
                bottom = result.getLineBottom(line) + 32f
            )
        )
    }
    // Link handlers read the newest callback through this state, so a changed lambda needs no
    // rebuild. The remember key tracks only whether a callback exists.
    val currentOnSpeakerChange = rememberUpdatedState(onSpeakerChange)
    val styledText = remember(text, highlights, location, recorderDarkMode, onSpeakerChange != null, linkedSpeakers) {
        val builder = AnnotatedString.Builder()
        builder.append(text)
        // Each speaker span gets its color as a background, passed through adaptiveColor. The
        // string is rebuilt whenever recorderDarkMode changes.
        highlights.forEach {
            builder.addStyle(SpanStyle(background = adaptiveColor(Color(it.color))), it.start, it.end)
        }
        // The excerpt style is added after the speaker backgrounds. It sets both the ink color and
        // a background passed through adaptiveColor.
        location?.let {
            builder.addStyle(
                SpanStyle(color = recorderInk, background = adaptiveColor(Color(0xFFFFE8A3))),
                it.start,
                it.end
            )
        }
        // Links come from linkedSpeakers when given; otherwise from every speakerLabelPattern
        // match, with its first group taken as the speaker. IntRange ends are inclusive, so last +
        // 1 gives the exclusive end.
        if (onSpeakerChange != null) {
            (linkedSpeakers ?: speakerLabelPattern.findAll(text).map { it.range to it.groupValues[1] }.toList())
                .forEach { (range, speaker) ->
                    builder.addLink(
                        LinkAnnotation.Clickable(
                            tag = "speaker:$speaker",
                            styles = TextLinkStyles(
                                style = SpanStyle(color = recorderDarkGreen, fontWeight = FontWeight.SemiBold)
                            )
                        ) {
                            currentOnSpeakerChange.value?.invoke(speaker)
                        },
                        range.first,
                        range.last + 1
                    )
                }
        }
        builder.toAnnotatedString()
    }
    Text(
        text = styledText,
        modifier = modifier.bringIntoViewRequester(requester),
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        textAlign = textAlign,
        lineHeight = (if (fontSize == TextUnit.Unspecified) 24.sp else (fontSize.value * 1.35f).sp),
        onTextLayout = remember(location) { { value: TextLayoutResult -> if (location != null) layout.value = value } }
    )
}
