/*
 * Picks the animation used when the shown history record changes: the new content fades in over
 * 220 ms while the old content fades out over 160 ms.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

@OptIn(ExperimentalAnimationApi::class)
internal object HistoryScreen28Transition : (AnimatedContentTransitionScope<HistoryRecord?>) -> ContentTransform {
    /**
     * The scope is not read, so every change, including to or from a null record, uses the same
     * fades.
     */
    override fun invoke(transitionScope: AnimatedContentTransitionScope<HistoryRecord?>): ContentTransform {
        return fadeIn(tween(220)) togetherWith fadeOut(tween(160))
    }
}
