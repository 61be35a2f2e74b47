package cn.draridex.jiyi

import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

// Motion durations in milliseconds.
const val MotionPage = 300
const val MotionQuick = 180

// Shared-bounds context; null where no motion scope is provided, where recordBounds just degrades.
val LocalRecordMotion: ProvidableCompositionLocal<RecordMotionScope?> = staticCompositionLocalOf { null }

// Quiet press feedback on plain Surfaces and cards, which have no built-in state layer.
@Composable
fun Modifier.pressFeedback(source: MutableInteractionSource): Modifier {
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        if (pressed) 0.97f else 1f, animationSpec = tween(100), label = "press"
    )
    // Scaling in the graphics layer leaves the layout size unchanged, so neighbours do not shift
    // while pressed.
    return graphicsLayer { scaleX = scale; scaleY = scale }
}

// One record carried across surfaces under the same key, so each takes its bounds in turn
// and the incoming transform morphs it. Without a motion scope it is the identity.
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun Modifier.recordBounds(id: String, part: String): Modifier {
    // Without a motion scope the modifier is returned unchanged and no shared animation happens.
    val scope = LocalRecordMotion.current ?: return this
    return with(scope.shared) {
        sharedBounds(
            rememberSharedContentState("record:$id:$part"),
            scope.visibility,
            enter = fadeIn(tween(MotionQuick)), exit = fadeOut(tween(MotionQuick)),
            boundsTransform = { _, _ -> tween(MotionPage, easing = FastOutSlowInEasing) }
        )
    }
}
