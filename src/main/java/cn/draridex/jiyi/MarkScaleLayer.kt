/*
 * Graphics-layer block that copies the Animatable's current value to both scaleX and scaleY, so
 * the element grows and shrinks evenly.
 */
package cn.draridex.jiyi

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class MarkScaleLayer(
    private val markScale: Animatable<Float, AnimationVector1D>,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(layerScope: GraphicsLayerScope) {
        // Both axes read the same value, so the aspect ratio never changes.
        layerScope.scaleX = markScale.value
        layerScope.scaleY = markScale.value
    }

}
