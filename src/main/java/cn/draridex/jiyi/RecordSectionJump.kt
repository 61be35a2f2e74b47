/*
 * Scrolls a LazyListState to a list item in three steps: a time-based sweep frame by frame until
 * the item is visible, a short eased glide that brings its offset toward zero, and a final snap
 * with scrollToItem. The sweep and the glide run inside one scroll block.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.MotionDurationScale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

suspend fun LazyListState.animateRecordSectionJump(itemIndex: Int) {
    val layout = layoutInfo
    if (layout.totalItemsCount == 0) return
    // Out-of-range indexes are clamped, so -3 targets item 0 and 50 in a 10-item list targets item
    // 9.
    val target = itemIndex.coerceIn(0, layout.totalItemsCount - 1)
    val durationScale = coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    // Animations are disabled: jump straight to the target.
    if (durationScale == 0f) {
        scrollToItem(target)
        return
    }

    scroll {
        val viewport = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset)
            .coerceAtLeast(1)
            .toFloat()
        // If the target is already visible, the sign of its offset gives the direction; otherwise
        // the target is compared with the first visible index.
        val direction = layoutInfo.visibleItemsInfo.firstOrNull { it.index == target }?.offset
            ?.toFloat()
            ?.sign
            ?: if (target > firstVisibleItemIndex) 1f else -1f
        val averageItemSize = layoutInfo.visibleItemsInfo
            .map { it.size }
            .average()
            .toFloat()
            .takeIf { it > 0f }
            ?: viewport
        val distance = abs(target - firstVisibleItemIndex).toFloat()
        // Speed in px/s: with 20 items of 100 px and a 1000 px viewport, this is max(3000, 2000 /
        // 0.4 = 5000) = 5000.
        val peakVelocity = max(viewport * 3f, distance * averageItemSize / 0.4f)
        var previousFrameTime = withFrameNanos { it }

        // Scroll frame by frame until the target item becomes visible.
        while (layoutInfo.visibleItemsInfo.none { it.index == target }) {
            val frameTime = withFrameNanos { it }
            val seconds = (frameTime - previousFrameTime) / 1_000_000_000f
            previousFrameTime = frameTime
            // Dividing by the duration scale makes each step larger when it is below 1. A 16 ms
            // frame at 5000 px/s moves 80 px, or 160 px at scale 0.5, and a step is never more
            // than three quarters of the viewport.
            val maxDelta = (peakVelocity * seconds / durationScale).coerceAtMost(viewport * 0.75f)
            val visible = layoutInfo.visibleItemsInfo
            val measuredBoundary = when {
                direction > 0f -> visible.lastOrNull()?.let { it.offset + it.size.toFloat() }
                else -> visible.firstOrNull()?.let { it.offset.toFloat().coerceAtMost(-1f) }
            }
            // With no visible items there is no boundary to measure, so the sweep stops.
            val distanceToBoundary = measuredBoundary ?: break
            if (direction > 0f && !canScrollForward) break
            if (direction < 0f && !canScrollBackward) break
            // Each step stops at the last measured edge, so new items are laid out and measured
            // before the next step.
            scrollBy(direction * minOf(maxDelta, abs(distanceToBoundary)))
        }

        // Ease the target item into its final position.
        val finalOffset = layoutInfo.visibleItemsInfo
            .firstOrNull { it.index == target }
            ?.offset
            ?.toFloat()
        if (finalOffset != null && abs(finalOffset) > 0.5f) {
            var lastValue = 0f
            AnimationState(initialValue = 0f).animateTo(
                targetValue = finalOffset,
                animationSpec = tween(
                    durationMillis = 320,
                    easing = LinearOutSlowInEasing
                )
            ) {
                val currentOffset = layoutInfo.visibleItemsInfo
                    .firstOrNull { it.index == target }
                    ?.offset
                    ?.toFloat() ?: 0f
                val delta = value - lastValue
                lastValue = value
                // Each frame's delta is clamped between zero and the target's current offset, so
                // the glide never pushes the item past the viewport start, even if the layout has
                // shifted.
                val correction = if (finalOffset > 0f) {
                    delta.coerceIn(0f, currentOffset.coerceAtLeast(0f))
                } else {
                    delta.coerceIn(currentOffset.coerceAtMost(0f), 0f)
                }
                scrollBy(correction)
            }
        }
    }
    // Snaps to the exact item start, which covers a sweep that ended early and an offset of half a
    // pixel or less.
    scrollToItem(target)
}
