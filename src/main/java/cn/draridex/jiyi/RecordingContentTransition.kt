/*
 * Supplies the transition for AnimatedContent keyed on a Boolean. Incoming content fades in over
 * 260 ms after a 60 ms delay, while scaling up from 98% over 300 ms.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

internal object RecordingContentTransition : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    /**
     * The 140 ms fade-out overlaps the incoming fade only from 60 to 140 ms.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Boolean>): ContentTransform =
        (fadeIn(tween(260, 60)) + scaleIn(tween(300), 0.98f)) togetherWith fadeOut(tween(140))
}
