/*
 * Shows a fixed-height scrolling transcript of timed speech segments during playback, highlights
 * the segment whose time span holds the playback position, and, while following is on, scrolls the
 * active segment into view. The first overload wraps a plain position in an updated State and
 * passes it to the second. Position reads then happen only inside derived states. A finger drag
 * calls onManualScroll, so the caller can turn following off. Tapping a row seeks to that segment,
 * and tapping the speaker name inside a row goes to onSpeakerChange. playbackSegmentIndex picks
 * the active row.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Playback transcript list that auto-follows the segment at the current playback position.
 */
@Composable
fun PlaybackTranscript(
    segments: List<TimedSpeech>,
    positionMs: Long,
    ready: Boolean,
    follow: Boolean,
    onManualScroll: () -> Unit,
    onSeek: (TimedSpeech) -> Unit,
    state: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
    onSpeakerChange: ((String) -> Unit)? = null,
) = PlaybackTranscript(
    segments = segments,
    positionMs = rememberUpdatedState(positionMs),
    ready = ready,
    follow = follow,
    onManualScroll = onManualScroll,
    onSeek = onSeek,
    state = state,
    modifier = modifier,
    onSpeakerChange = onSpeakerChange,
)

/**
 * Core overload; positionMs is read only inside derivedStateOf blocks, so a position tick
 * recomposes only what derives from it.
 */
@Composable
fun PlaybackTranscript(
    segments: List<TimedSpeech>,
    positionMs: State<Long>,
    ready: Boolean,
    follow: Boolean,
    onManualScroll: () -> Unit,
    onSeek: (TimedSpeech) -> Unit,
    state: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
    onSpeakerChange: ((String) -> Unit)? = null,
) {
    // Stays 0 until the first layout reports a size, and the auto-scroll effect waits for a
    // positive value.
    var viewportHeight by remember { mutableIntStateOf(0) }
    val isDragged by state.interactionSource.collectIsDraggedAsState()
    // Checked once per segments list; an empty or one-item list counts as chronological, so the
    // binary search can be used.
    val chronological = remember(segments) {
        (1 until segments.size).all { segments[it - 1].startMs <= segments[it].startMs }
    }
    // Only changes in the derived index, not every position tick, restart the scroll effect; with
    // follow off it stays at 0.
    val active by remember(segments, positionMs, follow) {
        derivedStateOf {
            if (follow) playbackSegmentIndex(segments, positionMs.value, chronological)
            else 0
        }
    }
    // Any finger drag on the list hands control back to the user.
    LaunchedEffect(isDragged) {
        if (isDragged) {
            onManualScroll()
        }
    }
    // Keep the active line about 40% down the viewport.
    LaunchedEffect(active, follow, isDragged, viewportHeight) {
        // Being keyed on isDragged, this reruns when a drag ends. If follow is still true, the
        // list snaps back to the active line.
        if (follow && !isDragged && segments.isNotEmpty() && viewportHeight > 0) {
            // With a 600 px viewport the offset is -240, so the active item sits about 240 px
            // below the top edge.
            state.animateScrollToItem(active, scrollOffset = -(viewportHeight * 0.4f).toInt())
        }
    }

    LazyColumn(
        state = state,
        modifier = modifier
            .height(240.dp)
            .onSizeChanged { viewportHeight = it.height },
    ) {
        itemsIndexed(
            segments,
            key = { index, segment -> "${segment.startMs}:$index" },
            contentType = { _, _ -> "speech" },
        ) { _, segment ->
            val highlighted by remember(segment, positionMs) {
                derivedStateOf {
                    // Half-open span: at exactly endMs the segment is no longer highlighted, so
                    // touching segments never both light up.
                    positionMs.value >= segment.startMs && positionMs.value < segment.endMs
                }
            }
            val time = remember(segment.startMs) { recordingTime(segment.startMs) }
            RecorderTextButton(
                onClick = { onSeek(segment) },
                enabled = ready,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            ) {
                val line = stringResource(
                    R.string.playback_segment_line,
                    time,
                    segment.speaker,
                    segment.text,
                )
                val speaker = segment.speaker
                val speakerRange = remember(line, speaker) {
                    // Takes the first match of the speaker text in the formatted line, wherever
                    // the string resource places it.
                    val start = line.indexOf(speaker)
                    // A blank speaker would match at index 0 with zero length, so it yields no
                    // tappable range.
                    if (start >= 0 && speaker.isNotBlank()) {
                        listOf((start until start + speaker.length) to speaker)
                    } else {
                        emptyList()
                    }
                }
                SourceText(
                    text = line,
                    location = null,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (recorderDarkMode) {
                        // The highlighted colour differs by theme: white in dark mode, dark green
                        // in light mode; unhighlighted rows are muted or dark grey.
                        if (highlighted) Color.White else recorderMuted
                    } else {
                        if (highlighted) recorderDarkGreen else Color.DarkGray
                    },
                    fontWeight = if (highlighted) FontWeight.SemiBold else FontWeight.Normal,
                    onSpeakerChange = onSpeakerChange,
                    linkedSpeakers = speakerRange,
                )
            }
        }
    }
}

/**
 * Returns the index of the last segment starting at or before [positionMs], or 0 if none does.
 *
 * Uses a binary search when [segments] are [chronological], otherwise a linear scan from the end.
 */
fun playbackSegmentIndex(
    segments: List<TimedSpeech>,
    positionMs: Long,
    chronological: Boolean,
): Int {
    if (!chronological) {
        // No match gives -1, which becomes 0, the same fallback as the search below.
        return segments.indexOfLast { it.startMs <= positionMs }.coerceAtLeast(0)
    }
    var low = 0
    var high = segments.size
    // Invariant: every item before low starts at or before positionMs, and every item from high on
    // starts after it.
    while (low < high) {
        val middle = low + (high - low) / 2
        if (segments[middle].startMs <= positionMs) {
            low = middle + 1
        } else {
            high = middle
        }
    }
    // Example: starts 0, 1000, 2500 at 1800 ms: middle 1 moves low to 2, middle 2 moves high to 2,
    // so the result is 1. A position before the first start, or an empty list, gives 0.
    return (low - 1).coerceAtLeast(0)
}
