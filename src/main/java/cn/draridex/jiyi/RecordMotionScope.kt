/*
 * Bundles a shared-transition scope with an animated-visibility scope so that both travel together
 * as one value.
 */
package cn.draridex.jiyi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope

@OptIn(ExperimentalSharedTransitionApi::class)
data class RecordMotionScope(
    val shared: SharedTransitionScope,
    val visibility: AnimatedVisibilityScope
)
