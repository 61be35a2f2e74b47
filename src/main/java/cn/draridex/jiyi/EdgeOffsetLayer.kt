/*
 * Sets a graphics layer's horizontal translation from a mutable float state each time the layer
 * block runs.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.LayoutDirection

/** Shifts the layer horizontally by the edge offset, mirrored for RTL. */
internal class EdgeOffsetLayer(
    private val direction: LayoutDirection,
    private val edgeOffset: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // In RTL the sign flips, so an offset of 12 px moves the layer 12 px left instead of
        // right.
        graphicsLayer.translationX =
            if (direction == LayoutDirection.Rtl) -edgeOffset.floatValue else edgeOffset.floatValue
    }
}
