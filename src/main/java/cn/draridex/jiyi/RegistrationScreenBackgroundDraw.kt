/*
 * Paints two faint orange radial glows behind the registration screen, one near the lower left
 * edge and one near the lower right.
 */
package cn.draridex.jiyi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object RegistrationScreenBackgroundDraw : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Radius scales with the longer side, so on a 1000 by 2000 canvas it is 1240 and each glow
        // spreads far past the screen.
        val baseRadius = drawScope.size.maxDimension * 0.62f
        listOf(
            Offset(drawScope.size.width * 0.05f, drawScope.size.height * 0.65f) to recorderBrandOrange,
            Offset(drawScope.size.width * 0.95f, drawScope.size.height * 0.83f) to recorderSoftOrange
        ).forEach { (center, color) ->
            drawScope.drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(color.copy(alpha = 0.26f), Color.Transparent),
                    center = center,
                    radius = baseRadius
                ),
                radius = baseRadius,
                center = center
            )
        }
    }
}
