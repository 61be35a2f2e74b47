/*
 * Renders a shimmering placeholder. An infinite transition sweeps a phase value from -1 to 1, and
 * the caller's content receives a modifier that clips it to rounded corners and paints a diagonal
 * gradient band shifted by that phase. The outer Box reports the region to accessibility services
 * as indeterminate progress.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun LoadingSkeleton(content: @Composable (Modifier) -> Unit) {
    val transition = rememberInfiniteTransition("loadingSkeleton")
    // The phase moves linearly from -1 to 1 every 1150 ms and then restarts at -1, so the band
    // always sweeps the same way.
    val phase by transition.animateFloat(
        initialValue = -1f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1150, easing = LinearEasing)),
        label = "shimmer",
    )
    val base = MaterialTheme.colorScheme.onSurface
    Box(
        Modifier.semantics {
            // Screen readers treat the placeholder as ongoing progress with no known amount.
            progressBarRangeInfo = androidx.compose.ui.semantics.ProgressBarRangeInfo.Indeterminate
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // The shimmer appears only on the composables that apply this modifier; content that
        // ignores it shows plain.
        content(
            Modifier
                .clip(RoundedCornerShape(6.dp))
                .drawBehind {
                    val width = size.width
                    // With a width of 200, phase -1 puts the gradient at -200..0, phase 0 at
                    // 0..200, and phase 1 at 200..400. The clamped edge colours match at 0.10
                    // alpha, so only the brighter middle is seen moving across.
                    val left = phase * width
                    drawRect(
                        Brush.linearGradient(
                            colors = listOf(
                                base.copy(alpha = .10f),
                                base.copy(alpha = .21f),
                                base.copy(alpha = .10f),
                            ),
                            start = Offset(left, 0f),
                            end = Offset(left + width, size.height),
                        ),
                    )
                },
        )
    }
}
