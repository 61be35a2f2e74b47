/*
 * Maps a list of reading rows to item positions in the reading list and draws a horizontal rail of
 * section tabs that follows and drives that list. The top-level functions turn rows into
 * RecordSection entries and map a list position back to a section. RecordSectionNavigation watches
 * the reading list's scroll to choose a section, scrolls the rail to it, and reports the centered
 * section through onJump when the user drags or taps the rail. A shared userScrolling flag keeps
 * the automatic follow and the user's own moves from overriding each other.
 */
package cn.draridex.jiyi

import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Item position of the first reading row, as HistoryLazyListContent lays the record out: heading
 * 0, playback 1, review 2, translation 3, export 4, keywords 5, mind map 6 and captions 7.
 */
const val RecordReadingStart = 8

/**
 * Summary rows are found only by their "summary:" key prefix, whatever their titleRes.
 */
fun recordSummaryRowCount(rows: List<ResultReadingRow>): Int =
    rows.count { row -> row.key.startsWith("summary:") }

/**
 * The keywords slot comes before the reading rows and always takes a position, even when no
 * keywords section is listed; it is 5.
 */
fun recordKeywordsIndex(rows: List<ResultReadingRow>): Int =
    RecordReadingStart - 3

/**
 * The mind map slot follows keywords, so it is 6.
 */
fun recordMindMapIndex(rows: List<ResultReadingRow>): Int =
    recordKeywordsIndex(rows) + 1

fun recordReadingRowItemIndex(
    rows: List<ResultReadingRow>,
    rowIndex: Int,
    taskPanelRow: Int = -1,
    taskPanelSize: Int = 0,
): Int {
    // Every row, summaries included, follows the keywords, mind map and captions items.
    return RecordReadingStart + rowIndex + if (taskPanelRow < 0 || rowIndex <= taskPanelRow) 0 else taskPanelSize
}

/**
 * Builds the sections in ascending item order, which currentRecordSection depends on; rows with
 * titleRes 0 get no section.
 */
fun recordSections(
    rows: List<ResultReadingRow>,
    hasKeywords: Boolean = false,
    taskPanelRow: Int = -1,
    taskPanelSize: Int = 0,
): List<RecordSection> = buildList {
    // Heading and playback are fixed at positions 0 and 1.
    add(RecordSection("heading", R.string.nav_history, 0))
    add(RecordSection("playback", R.string.playback_title, 1))
    // Keywords get a tab only when hasKeywords is set, but their slot is always counted in the
    // positions.
    if (hasKeywords) {
        add(RecordSection("keywords:header", R.string.minutes_keywords, recordKeywordsIndex(rows)))
    }
    add(RecordSection("mindmap", R.string.mindmap, recordMindMapIndex(rows)))
    rows.forEachIndexed { index, row ->
        if (row.titleRes != 0 && row.key.startsWith("summary:")) {
            add(RecordSection(row.key, row.titleRes, recordReadingRowItemIndex(rows, index)))
        }
    }
    // Only these rows get the task panel shift; summaries are never shifted.
    rows.forEachIndexed { index, row ->
        if (row.titleRes != 0 && !row.key.startsWith("summary:")) {
            add(RecordSection(row.key, row.titleRes, recordReadingRowItemIndex(rows, index, taskPanelRow, taskPanelSize)))
        }
    }
}

/**
 * Returns the last section that starts at or before itemIndex. With sections at 0, 1, 5, 7 and 8,
 * item 6 gives index 2.
 */
fun currentRecordSection(
    sections: List<RecordSection>,
    itemIndex: Int,
): Int {
    // If no section qualifies, -1 is raised to 0, so the result is never negative.
    return sections.indexOfLast { section -> section.itemIndex <= itemIndex }
        .coerceAtLeast(0)
}

/**
 * Picks the visible rail item whose midpoint is nearest the viewport midpoint, or 0 when nothing
 * is visible.
 */
internal fun centeredSection(state: LazyListState): Int {
    val layout = state.layoutInfo
    val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
    return layout.visibleItemsInfo.minByOrNull { item ->
        abs(item.offset + item.size / 2 - center)
    }?.index ?: 0
}

/**
 * Draws nothing when sections is empty, so later code can index it.
 */
@Composable
fun RecordSectionNavigation(
    sections: List<RecordSection>,
    readingState: LazyListState,
    jumpTarget: String? = null,
    visible: Boolean = true,
    onJump: (RecordSection) -> Unit,
) {
    if (sections.isEmpty()) return
    // A list item counts as current once its top is within 64dp of the viewport start.
    val readingAnchorPx = with(LocalDensity.current) { 64.dp.roundToPx() }
    // derivedStateOf reports only when the chosen section changes, not on every scroll pixel.
    val activeIndex = remember(sections, readingState, readingAnchorPx) {
        derivedStateOf {
            val layout = readingState.layoutInfo
            // Uses the lowest visible item with a positive size whose top has passed the anchor,
            // and falls back to firstVisibleItemIndex.
            val topItem = layout.visibleItemsInfo.lastOrNull { item ->
                item.size > 0 && item.offset <= layout.viewportStartOffset + readingAnchorPx
            }
            currentRecordSection(sections, topItem?.index ?: readingState.firstVisibleItemIndex)
        }
    }
    // Starts the rail on the active section so it does not open at the first tab.
    val rail = rememberLazyListState(
        initialFirstVisibleItemIndex = activeIndex.value,
    )
    // True while the user drags the rail or a tap animation runs; while it is set, the rail does
    // not follow the reading list.
    val userScrolling = remember { mutableStateOf(false) }
    val currentOnJump by rememberUpdatedState(onJump)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val haptics = remember(context) { RecordSectionHaptics(context) }
    // The fling behavior's callback writes this value, and the rail's graphicsLayer reads it as a
    // horizontal shift.
    val edgeOffset = remember { mutableFloatStateOf(0f) }
    val flingSpec = rememberSplineBasedDecay<Float>()
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val flingBehavior = remember(rail, flingSpec, density) {
        RecordSectionFling(
            rail,
            flingSpec,
            with(density) { 400.dp.toPx() },
            with(density) { 36.dp.toPx() },
        ) { edgeOffset.floatValue = it }
    }
    val centeredIndex = remember(rail) {
        derivedStateOf { centeredSection(rail) }
    }
    // Lets the running haptics collector see the latest visible value without restarting.
    val currentSectionsVisible = rememberUpdatedState(visible)
    // Ticks once each time the centered key changes while the rail is visible.
    LaunchedEffect(rail, sections) {
        var lastKey: String? = null
        snapshotFlow {
            sections.getOrNull(centeredIndex.value)?.key to currentSectionsVisible.value
        }.collect { (key, visible) ->
            if (!visible) {
                // Clearing lastKey means the first key seen after the rail becomes visible again
                // records silently.
                lastKey = null
                return@collect
            }
            if (key != null && key != lastKey) {
                if (lastKey != null) haptics.tick()
                lastKey = key
            }
        }
    }
    // Only a drag start marks user scrolling; the flag is cleared when the scroll stops or a tap
    // finishes.
    LaunchedEffect(rail) {
        rail.interactionSource.interactions.collect { interaction ->
            if (interaction is DragInteraction.Start) userScrolling.value = true
        }
    }
    // When a user-started scroll comes to rest, reports the section under the center and clears
    // the flag.
    LaunchedEffect(rail, sections) {
        snapshotFlow { rail.isScrollInProgress }
            .distinctUntilChanged()
            .collect { scrolling ->
                if (!scrolling && userScrolling.value) {
                    sections.getOrNull(centeredSection(rail))?.let(currentOnJump)
                    userScrolling.value = false
                }
            }
    }
    // Uses a matching jumpTarget key first, otherwise the section read from the reading list.
    val jumpIndex = sections.indexOfFirst { it.key == jumpTarget }
        .takeIf { it >= 0 } ?: activeIndex.value
    // Keyed on userScrolling, so the follow scroll is skipped during a drag and runs again once
    // the flag clears.
    LaunchedEffect(jumpIndex, sections, userScrolling.value) {
        if (!userScrolling.value) rail.animateScrollToItem(jumpIndex)
    }

    Surface(
        color = recorderSoftOrange,
    ) {
        val tickColor = recorderMuted.copy(alpha = 0.48f)
        val pointerColor = recorderDarkGreen
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // The tab width is 22% of the rail width, held between 88dp and 104dp and never wider
            // than the rail. At 360dp this gives 88dp, and at 600dp it gives 104dp.
            val edgePadding = (maxWidth * 0.22f).coerceIn(88.dp, 104.dp).coerceAtMost(maxWidth)
            // Half the leftover width as padding lets the first and last tabs reach the center.
            val railPadding = (maxWidth - edgePadding) / 2
            // A highlight sits under the center slot, 8dp narrower than one tab.
            Box(
                Modifier
                    .align(Alignment.Center)
                    .width(edgePadding - 8.dp)
                    .height(36.dp)
                    .background(recorderSurface, RoundedCornerShape(6.dp))
                    .border(1.dp, recorderDarkGreen.copy(alpha = 0.22f), RoundedCornerShape(6.dp)),
            )
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .graphicsLayer {
                        // Mirrored in right-to-left layouts so the shift follows the reading
                        // direction.
                        translationX = if (layoutDirection == LayoutDirection.Rtl) -edgeOffset.floatValue else edgeOffset.floatValue
                    },
                state = rail,
                contentPadding = PaddingValues(horizontal = railPadding),
                verticalAlignment = Alignment.CenterVertically,
                flingBehavior = flingBehavior,
            ) {
                items(sections.size) { index ->
                    val section = sections[index]
                    // Selection follows the rail's centered item, not the reading list.
                    val selected = index == centeredIndex.value
                    Box(
                        Modifier
                            .width(edgePadding)
                            .fillMaxHeight()
                            .selectable(
                                selected = selected,
                                role = Role.Tab,
                                onClick = {
                                    haptics.tick()
                                    userScrolling.value = true
                                    scope.launch {
                                        rail.animateScrollToItem(index)
                                        // Reports the tapped section only after the rail has
                                        // settled on it.
                                        currentOnJump(section)
                                        userScrolling.value = false
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = stringResource(section.titleRes),
                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 10.dp),
                            color = if (selected) recorderDarkGreen else recorderMuted,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            lineHeight = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                        // Draws each tab's share of the baseline and a short 8dp mark near the top
                        // of a 10dp strip at its bottom.
                        Canvas(
                            Modifier
                                .fillMaxWidth()
                                .height(10.dp)
                                .align(Alignment.BottomCenter),
                        ) {
                            val left = size.width / 2f - 4.dp.toPx()
                            val right = left + 8.dp.toPx()
                            drawLine(
                                color = tickColor,
                                start = Offset(0f, size.height - 1.dp.toPx()),
                                end = Offset(size.width, size.height - 1.dp.toPx()),
                                strokeWidth = 1.dp.toPx(),
                            )
                            drawLine(
                                color = pointerColor,
                                start = Offset(left, 4.dp.toPx()),
                                end = Offset(right, 4.dp.toPx()),
                                strokeWidth = 2.dp.toPx(),
                                cap = StrokeCap.Round,
                            )
                        }
                    }
                }
            }
            // Drawn over the rail at the full box size. It draws the baseline and a fixed vertical
            // pointer at the center that marks the selection slot.
            Canvas(Modifier.matchParentSize()) {
                val center = size.width / 2f
                drawLine(
                    color = tickColor,
                    start = Offset(0f, size.height - 1.dp.toPx()),
                    end = Offset(size.width, size.height - 1.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
                drawLine(
                    color = pointerColor,
                    start = Offset(center, size.height - 6.dp.toPx()),
                    end = Offset(center, size.height),
                    strokeWidth = 2.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}
