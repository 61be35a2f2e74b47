/*
 * Runs a timeline fling in up to two steps that share local state. A decay scrolls the rail first
 * and records the last velocity and any overflow. Then either a spring relaxes the overscroll
 * offset back to zero, or a spring centers the nearest visible item. Edge displacement goes out
 * through the callback instead of being scrolled, and the finally block resets that offset to zero
 * when the fling exits.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import kotlin.math.abs

/**
 * Fling behavior for the record timeline. Decays the scroll while the velocity stays above
 * [settleVelocity]; if the scroll hits an edge, the leftover distance springs back through
 * [onEdgeOffset], otherwise the rail snaps to the item nearest its viewport center.
 */
@Stable
class RecordSectionFling(
    private val rail: LazyListState,
    private val decay: DecayAnimationSpec<Float>,
    private val settleVelocity: Float,
    private val edgeLimit: Float,
    private val onEdgeOffset: (Float) -> Unit
) : FlingBehavior {
    override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
        var consumedPixels = 0f
        var currentVelocity = initialVelocity
        var hitEdge = false
        var overflow = 0f
        try {
            // Slow flings skip the decay and go straight to snapping, carrying their initial
            // velocity into the spring.
            if (abs(initialVelocity) > settleVelocity) {
                AnimationState(
                    initialValue = 0f,
                    initialVelocity = initialVelocity
                ).animateDecay(decay) {
                    // The decay value is the total distance from the start, so each frame scrolls
                    // only the increment since the previous frame.
                    val delta = value - consumedPixels
                    consumedPixels = value
                    currentVelocity = velocity
                    val unconsumed = delta - scrollBy(delta)
                    // scrollBy returns what the list accepted, so more than half a pixel refused
                    // means the list has reached an edge.
                    if (abs(unconsumed) > 0.5f) {
                        hitEdge = true
                        overflow = unconsumed
                        cancelAnimation()
                    } else if (abs(velocity) <= settleVelocity) {
                        cancelAnimation()
                    }
                }
            }
            if (hitEdge) {
                AnimationState(
                    initialValue = overflow,
                    initialVelocity = currentVelocity.coerceIn(-edgeLimit * 35f, edgeLimit * 35f)
                ).animateTo(
                    targetValue = 0f,
                    animationSpec = spring(0.62f, 240f)
                ) {
                    // Soft-clamps the overflow to less than edgeLimit in size and flips its sign;
                    // with edgeLimit 100, an overflow of 100 gives -50.
                    onEdgeOffset(-edgeLimit * value / (edgeLimit + abs(value)))
                }
            } else {
                // For example, a viewport from 0 to 1000 has its center at 500; an item at offset
                // 400 with size 300 is centered at 550, giving a distance of 50.
                val viewportCenter = (rail.layoutInfo.viewportStartOffset + rail.layoutInfo.viewportEndOffset) / 2f
                val target = rail.layoutInfo.visibleItemsInfo.minByOrNull { item ->
                    abs(item.offset + item.size / 2f - viewportCenter)
                }
                if (target != null) {
                    val distance = target.offset + target.size / 2f - viewportCenter
                    var correction = 0f
                    AnimationState(
                        initialValue = 0f,
                        initialVelocity = currentVelocity
                    ).animateTo(
                        targetValue = distance,
                        animationSpec = spring(0.62f, 240f)
                    ) {
                        // correction sums the pixels the list actually consumed, and any remainder
                        // past an edge is shown as an offset instead.
                        correction += scrollBy(value - correction)
                        val overflow = value - correction
                        onEdgeOffset(-edgeLimit * overflow / (edgeLimit + abs(overflow)))
                    }
                    // Scroll whatever distance the spring left unapplied.
                    scrollBy(distance - correction)
                }
            }
        } finally {
            onEdgeOffset(0f)
        }
        // Returning zero reports the whole velocity as used, leaving none for a parent.
        return 0f
    }
}
