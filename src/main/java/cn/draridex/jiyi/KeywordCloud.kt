/*
 * Picks which meeting keywords to show and lays them out as a cloud. At most 30 non-blank keywords
 * are considered and the 15 most frequent in the transcript are kept. Frequency counts
 * case-insensitive whole-word matches, and ties keep list order. The first keyword gets the
 * largest style and the next third get a medium style. KeywordCloud measures every keyword at its
 * natural size, and keywordCloudLayout then places each one greedily around the first. The whole
 * cloud is then shifted so it starts at y 0.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

internal const val MAX_MEETING_KEYWORDS = 30
internal const val MAX_VISIBLE_KEYWORDS = 15

/**
 * Returns indices into the original list, not into the filtered one. For example, with keywords
 * ["a", "", "b"] and frequencies [1, 3] for "a" and "b", eligible is [0, 2], sorting gives [1, 0],
 * and the result is [2, 0].
 */
internal fun visibleKeywordIndices(keywords: List<String>, transcript: String): List<Int> {
    val eligible = keywords.indices.filter { keywords[it].isNotBlank() }.take(MAX_MEETING_KEYWORDS)
    val frequencies = keywordFrequencies(eligible.map(keywords::get), transcript)
    return eligible.indices
        .sortedWith(compareByDescending<Int> { frequencies[it] }.thenBy { it })
        .take(MAX_VISIBLE_KEYWORDS)
        .map(eligible::get)
}

/**
 * Worked example: with count 15, mediumLimit is 5, so rank 0 is tier 2, ranks 1 to 5 are tier 1
 * and ranks 6 to 14 are tier 0. With count 1 the limit is 0, but rank 0 is still tier 2.
 */
internal fun keywordSizeTier(rank: Int, count: Int): Int {
    val mediumLimit = (count + 1) / 3
    return when {
        rank == 0 -> 2
        rank <= mediumLimit -> 1
        else -> 0
    }
}

@Composable
fun KeywordCloud(
    keywords: List<String>,
    transcript: String,
    location: SourceLocation?,
) {
    // This is recomputed only when keywords or transcript change.
    val visibleIndices = remember(keywords, transcript) {
        visibleKeywordIndices(keywords, transcript)
    }
    Layout(
        content = {
            visibleIndices.forEachIndexed { entryIndex, keywordIndex ->
                val tier = keywordSizeTier(entryIndex, visibleIndices.size)
                val color = when (tier) {
                    2 -> recorderDarkGreen
                    1 -> recorderAccent
                    else -> recorderMuted
                }
                // The location field is matched against the keyword's original list index, so only
                // that one keyword can receive the location.
                val text: @Composable () -> Unit = {
                    SourceText(
                        keywords[keywordIndex],
                        location?.takeIf { it.field == "keyword$keywordIndex" },
                        fontSize = when (tier) {
                            2 -> 28.sp
                            1 -> 20.sp
                            else -> 15.sp
                        },
                        color = color,
                        fontWeight = when (tier) {
                            2 -> FontWeight.Bold
                            1 -> FontWeight.Medium
                            else -> FontWeight.Normal
                        },
                        textAlign = TextAlign.Center,
                    )
                }
                // The padded halo box also enlarges the measured size of the top keyword, so the
                // layout reserves room for the gradient.
                if (tier == 2) {
                    Box(
                        modifier = Modifier
                            .background(
                                Brush.radialGradient(
                                    listOf(
                                        recorderSoftGreen.copy(alpha = 0.90f),
                                        recorderSoftGreen.copy(alpha = 0.42f),
                                        Color.Transparent,
                                    ),
                                ),
                                RoundedCornerShape(48.dp),
                            )
                            .padding(horizontal = 22.dp, vertical = 15.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        text()
                    }
                } else {
                    Box(
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    ) {
                        text()
                    }
                }
            }
        },
    ) { measurables, constraints ->
        val placeables = measurables.map { it.measure(Constraints()) }
        // Children are measured with unbounded Constraints, so each size is the keyword's natural
        // size. That size may be wider than maxWidth. The gap is 4dp converted to pixels.
        val cloud = keywordCloudLayout(
            placeables.map { IntSize(it.width, it.height) },
            constraints.maxWidth,
            4.dp.roundToPx(),
        )
        // The cloud always takes the full max width, and its height is the vertical extent
        // computed by the layout.
        layout(constraints.maxWidth, cloud.height) {
            cloud.positions.forEachIndexed { index, position ->
                placeables[index].placeRelative(position.x, position.y)
            }
        }
    }
}

/**
 * positions is parallel to the input sizes list. Each position is a top-left offset, with y
 * measured from the topmost keyword.
 */
internal data class KeywordCloudLayout(
    val positions: List<IntOffset>,
    val height: Int,
)

internal fun keywordCloudLayout(
    sizes: List<IntSize>,
    width: Int,
    gap: Int,
): KeywordCloudLayout {
    /**
     * Empty input gives no positions and zero height.
     */
    if (sizes.isEmpty()) return KeywordCloudLayout(emptyList(), 0)
    /**
     * The first keyword is centered horizontally at y 0. top and bottom then track the vertical
     * extent, which can become negative above it.
     */
    val positions = mutableListOf(IntOffset((width - sizes[0].width) / 2, 0))
    var top = 0
    var bottom = sizes[0].height
    /**
     * If any keyword is at least 85% of the width (for example 850 of 1000), the directional pull
     * drops to 0.65. This also turns off the ring-only preference below.
     */
    val lineMajor = sizes.any { it.width >= width * 0.85 }
    val directionWeight = if (lineMajor) 0.65 else 1.8
    for (index in 1 until sizes.size) {
        val size = sizes[index]
        // Positions touching an already placed keyword above, below or beside it.
        val coarse = buildList {
            positions.forEachIndexed { placedIndex, placed ->
                val placedSize = sizes[placedIndex]
                // The x options are centered in the width, left-aligned with the placed keyword,
                // or right-aligned with it. Each is paired with a y just above or just below it,
                // one gap away.
                val xs = listOf((width - size.width) / 2, placed.x, placed.x + placedSize.width - size.width)
                val ys = listOf(placed.y - size.height - gap, placed.y + placedSize.height + gap)
                xs.forEach { x ->
                    ys.forEach { y -> add(IntOffset(x, y)) }
                }
                // The side positions use three alignments: vertically centered on the placed
                // keyword, top-aligned, or bottom-aligned.
                listOf(
                    placed.y + (placedSize.height - size.height) / 2,
                    placed.y,
                    placed.y + placedSize.height - size.height,
                ).forEach { y ->
                    add(IntOffset(placed.x - size.width - gap, y))
                    add(IntOffset(placed.x + placedSize.width + gap, y))
                }
            }
        }
        // Rings around the first keyword, rotated by the golden angle per keyword.
        val fineSteps = 11
        val arms = 24
        // The start angle advances 137.508 degrees per keyword, so successive keywords are pulled
        // in well-spread directions.
        val baseAngle = index * 137.508 * PI / 180.0
        val fine = buildList(fineSteps * arms) {
            repeat(fineSteps) { step ->
                val horizontalRadius = ((sizes[0].width + size.width) / 2.0) + gap * (step + 1)
                val verticalRadius = ((sizes[0].height + size.height) / 2.0) + gap * (step + 1)
                repeat(arms) { arm ->
                    val angle = baseAngle + PI * arm / (arms / 2.0)
                    add(
                        IntOffset(
                            (width / 2.0 + horizontalRadius * cos(angle) - size.width / 2.0).roundToInt(),
                            (sizes[0].height / 2.0 + verticalRadius * sin(angle) - size.height / 2.0).roundToInt(),
                        ),
                    )
                }
            }
        }
        // A candidate must stay inside the horizontal bounds and be at least one gap from every
        // placed keyword along some axis. Vertical extent is unbounded.
        fun fits(position: IntOffset): Boolean {
            if (position.x < 0 || position.x + size.width > width) return false
            return (0 until index).all { placedIndex ->
                val placed = positions[placedIndex]
                val placedSize = sizes[placedIndex]
                position.x >= placed.x + placedSize.width + gap ||
                    placed.x >= position.x + size.width + gap ||
                    position.y >= placed.y + placedSize.height + gap ||
                    placed.y >= position.y + size.height + gap
            }
        }

        val fitting = (coarse + fine).filter(::fits)
        // A strong directional pull prefers the ring positions whenever any of them fits.
        val ringFitting = if (directionWeight > 1.0) fine.filter(::fits) else emptyList()
        val candidates = ringFitting.ifEmpty { fitting }.ifEmpty { listOf(IntOffset((width - size.width) / 2, bottom + gap)) }
        // Lower scores win. The score adds the squared distance from the first keyword's center,
        // with vertical distance weighted 1.25, and 0.08 times the squared height of the cloud
        // after placement. It then subtracts a pull toward the baseAngle direction.
        val next = candidates.minBy { candidate ->
            val nextTop = min(top, candidate.y)
            val nextBottom = max(bottom, candidate.y + size.height)
            val centerX = candidate.x + size.width / 2.0
            val centerY = candidate.y + size.height / 2.0
            val dx = centerX - width / 2.0
            val dy = centerY - sizes[0].height / 2.0
            // This is the projection of the offset onto the baseAngle direction. It is positive
            // when the candidate lies in that direction.
            val radialDirection = cos(baseAngle) * dx + sin(baseAngle) * dy
            val heightPenalty = (nextBottom - nextTop) * (nextBottom - nextTop)
            val offsetPenalty = min(width, sizes[0].height + size.height) * radialDirection
            dx * dx + dy * dy * 1.25 + heightPenalty * 0.08 - offsetPenalty * directionWeight
        }
        positions += next
        top = min(top, next.y)
        bottom = max(bottom, next.y + size.height)
    }
    /**
     * Shifting every y by top puts the highest keyword at 0, so the height is bottom minus top.
     */
    val normalized = positions.map { IntOffset(it.x, it.y - top) }
    return KeywordCloudLayout(normalized, bottom - top)
}

/**
 * Counts non-overlapping, case-insensitive matches, and never reports less than 1, even for blank
 * keywords. A match is rejected when an ASCII letter or digit on the keyword's edge touches one in
 * the transcript. For example, "AI" in "said AI, ai" skips "said" and counts 2.
 */
internal fun keywordFrequencies(keywords: List<String>, transcript: String): List<Int> =
    keywords.map { keyword ->
        if (keyword.isBlank()) return@map 1
        var count = 0
        // Each next search starts after the whole match, so overlapping occurrences are not
        // counted.
        var index = transcript.indexOf(keyword, ignoreCase = true)
        while (index >= 0) {
            val leftBoundary = index > 0 &&
                keyword.first().isAsciiWord() &&
                transcript[index - 1].isAsciiWord()
            val rightIndex = index + keyword.length
            val rightBoundary = rightIndex < transcript.length &&
                keyword.last().isAsciiWord() &&
                transcript[rightIndex].isAsciiWord()
            if (!leftBoundary && !rightBoundary) count++
            index = transcript.indexOf(keyword, index + keyword.length, ignoreCase = true)
        }
        // Keywords with no matches tie at 1, so their original order decides their rank.
        count.coerceAtLeast(1)
    }

/**
 * Characters outside ASCII never count as word characters, so keywords such as Chinese terms match
 * anywhere without a boundary check.
 */
private fun Char.isAsciiWord(): Boolean =
    code < 128 && isLetterOrDigit()
