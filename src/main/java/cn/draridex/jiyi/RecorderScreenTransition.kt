/*
 * Supplies the screen-switch animation. The new screen fades in over 180 ms while the old one
 * fades out over 120 ms, so the outgoing screen is gone before the incoming one is fully shown.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith

internal object RecorderScreenTransition : (AnimatedContentTransitionScope<Screen>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Screen>) =
        fadeIn(animationSpec = tween(180)) togetherWith fadeOut(animationSpec = tween(120))
}
