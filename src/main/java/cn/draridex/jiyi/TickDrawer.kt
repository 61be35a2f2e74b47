/*
 * Draws ruler ticks rising from the bottom edge, with short ticks in the tick color and a
 * translucent pointer in the middle.
 */
package cn.draridex.jiyi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** Eleven evenly spaced ticks; the center one is the full-height pointer. */
internal class TickDrawer(
    private val pointerColor: Color,
    private val tickColor: Color,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        val ticks = 11
        repeat(ticks) { tick ->
            val x = drawScope.size.width * tick / (ticks - 1)
            // Integer division gives 5, the sixth of the eleven ticks.
            val center = tick == ticks / 2
            drawScope.drawLine(
                color = if (center) pointerColor.copy(alpha = 0.7f) else tickColor,
                start = Offset(x, drawScope.size.height),
                end = Offset(x, if (center) 0f else drawScope.size.height * 0.55f),
                strokeWidth = with(drawScope) { (if (center) 1.5f.dp else 1.dp).toPx() },
            )
        }
    }
}
