/*
 * Builds the transition used when the shown record changes: the new content fades in over 220 ms
 * while the old content fades out over 160 ms, both played together.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object HistoryScreenTransition : (AnimatedContentTransitionScope<HistoryRecord?>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<HistoryRecord?>): ContentTransform {
        // Because the outgoing fade is shorter, the old content is fully gone before the new
        // content reaches full opacity.
        return fadeIn(animationSpec = tween(220)) togetherWith
                fadeOut(animationSpec = tween(160))
    }
}
