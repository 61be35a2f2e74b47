/*
 * Builds the enter and exit animation for recording content that switches on a Boolean state. The
 * same transform is used whichever way the state flips.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object RecordingContentTransform : Function1<AnimatedContentTransitionScope<Boolean>, ContentTransform> {
    override fun invoke(scope: AnimatedContentTransitionScope<Boolean>): ContentTransform {
        // Incoming content waits 60 ms, then fades in over 260 ms while scaling up from 98% over
        // 300 ms, ending at 320 ms. Outgoing content fades out within 140 ms, so it overlaps only
        // the early part of the fade-in.
        return fadeIn(
            animationSpec = tween(durationMillis = 260, delayMillis = 60),
            initialAlpha = 0f,
        ) +
            scaleIn(animationSpec = tween(300), initialScale = 0.98f) togetherWith
            fadeOut(animationSpec = tween(140), targetAlpha = 0f)
    }

}
