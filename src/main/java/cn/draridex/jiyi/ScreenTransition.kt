/*
 * Transition for screen changes. Incoming content fades in over 180 ms while outgoing content
 * fades out over 120 ms; both start together, so the old screen clears first.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

private object ScreenTransition : (AnimatedContentTransitionScope<Screen>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Screen>): ContentTransform =
        fadeIn(tween(180)) togetherWith fadeOut(tween(120))
}
