/*
 * Groups live translation segments into paragraphs and shows them as a scrolling timeline. The
 * grouping runs on a background dispatcher whenever the segment list changes. A LazyColumn renders
 * one item per paragraph and draws only the newest segment in the accent colour. A following flag,
 * tied to the list state, makes each new paragraph set scroll to the end. When the user has
 * scrolled away, a button scrolls back and turns following on again. A note below the surface
 * appears when the last raw segment's translation failed.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Groups translated segments into paragraphs: a paragraph is closed once it reaches
// 220 characters, or 90 characters when its last segment ends a sentence.
fun translationParagraphs(segments: List<LiveSegment>): List<List<LiveSegment>> {
    val result = mutableListOf<List<LiveSegment>>()
    var current = mutableListOf<LiveSegment>()
    var length = 0
    // Segments with blank translations are dropped first. Each kept segment adds its length plus
    // one for the joining space. The close check runs before the next segment is added, so a
    // paragraph only closes when another segment arrives. For example, a 50-character segment and
    // then a 45-character one ending in '.' make length 97. That is at least 90 with a sentence
    // end, so the third segment starts a new paragraph. Because length is reset to zero with each
    // new list, current is never empty when current.last() is read.
    segments.filter { it.translation.isNotBlank() }.forEach { segment ->
        val endedSentence = length >= 90 &&
            ".!?。！？".contains(current.last().translation.last())
        if (length >= 220 || endedSentence) {
            result += current
            current = mutableListOf()
            length = 0
        }
        current += segment
        length += segment.translation.length + 1
    }
    if (current.isNotEmpty()) result += current
    return result
}

@Composable
fun LiveTranslationTimeline(
    segments: List<LiveSegment>,
    modifier: Modifier,
    notice: String,
    showEmpty: Boolean,
) {
    // The grouping is recomputed whenever segments changes. The state starts as an empty list, so
    // until the first result arrives the timeline has no paragraphs.
    val paragraphs by produceState(emptyList<List<LiveSegment>>(), segments) {
        value = withContext(Dispatchers.Default) { translationParagraphs(segments) }
    }
    // This comes from the filtered paragraphs, so it is the newest segment with a non-blank
    // translation. tailFailed below reads the raw list, so it can refer to a different segment.
    val latest = paragraphs.lastOrNull()?.lastOrNull()
    val tailFailed = segments.lastOrNull()?.translationStatus == "failed"
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var following by rememberLiveTimelineFollowing(listState)
    // The button shows only when following is off, there is content below the viewport and no
    // scroll is under way.
    val showLatest by remember(listState) {
        derivedStateOf { !following && listState.canScrollForward && !listState.isScrollInProgress }
    }
    // This runs again on every new paragraph list and whenever following changes, so turning
    // following on jumps straight to the end.
    LaunchedEffect(paragraphs, following) {
        if (following) scrollToLatest(listState, paragraphs)
    }
    Column(modifier) {
        Surface(Modifier.weight(1f).fillMaxWidth(), RoundedCornerShape(18.dp), recorderSurface) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The empty placeholder is hidden when the tail failed, so only the failure
                    // note explains the missing text.
                    if (paragraphs.isEmpty() && showEmpty && !tailFailed) {
                        LiveCaptionEmpty(Modifier.align(Alignment.Center))
                    }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        itemsIndexed(
                            paragraphs,
                            key = { _, paragraph -> paragraph.first().id },
                            contentType = { _, _ -> "translation" },
                        ) { index, paragraph ->
                            val currentId = latest?.id?.takeIf { index == paragraphs.lastIndex }
                            val text = remember(paragraph, currentId, recorderAccent) {
                                buildAnnotatedString {
                                    paragraph.forEachIndexed { paragraphIndex, segment ->
                                        if (paragraphIndex > 0) append(' ')
                                        if (segment.id == currentId) {
                                            withStyle(SpanStyle(color = recorderAccent)) {
                                                append(segment.translation)
                                            }
                                        } else append(segment.translation)
                                    }
                                }
                            }
                            Text(text, color = recorderInk, fontSize = 17.sp, lineHeight = 27.sp)
                        }
                    }
                    RecorderLatestButton(
                        showLatest, stringResource(R.string.live_latest),
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
                    ) {
                        // The scroll finishes before following is set back to true.
                        scope.launch {
                            scrollToLatest(listState, paragraphs)
                            following = true
                        }
                    }
                }
                Text(
                    notice,
                    Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
                    color = recorderMuted,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.End,
                )
            }
        }
        if (tailFailed) {
            Text(
                stringResource(R.string.live_translation_failed),
                Modifier.padding(top = 6.dp),
                color = recorderMuted,
                fontSize = 12.sp,
            )
        }
    }
}

private suspend fun scrollToLatest(
    listState: LazyListState,
    paragraphs: List<List<LiveSegment>>,
) {
    if (paragraphs.isEmpty()) return
    // scrollToItem brings the last paragraph's top to the top of the viewport. Scrolling by the
    // last visible item's height then moves on to the end, and the list stops at its limit. For
    // example, with a 600-pixel paragraph in a 400-pixel viewport, the extra scroll is capped so
    // the paragraph's bottom edge shows.
    listState.scrollToItem(paragraphs.lastIndex)
    listState.layoutInfo.visibleItemsInfo.lastOrNull()?.let { tail ->
        listState.scrollBy(tail.size.toFloat())
    }
}
