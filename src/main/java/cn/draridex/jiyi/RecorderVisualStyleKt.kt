/*
 * Paints recorder backgrounds behind composable content. One modifier fills the area with a
 * vertical gradient and adds a faint orange radial glow; the other draws a soft orange halo
 * centred behind a button. Both colours and glow strength are chosen from recorderDarkMode each
 * time they draw.
 */
package cn.draridex.jiyi

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

fun Modifier.recordingBackdrop(): Modifier = drawBehind {
    // 竖向渐变底色上再叠一层淡淡的品牌橙色辉光。
    drawRect(
        brush = Brush.verticalGradient(
            colors = if (recorderDarkMode) {
                listOf(recorderPale, Color(0xFF2C2119), recorderPale)
            } else {
                listOf(recorderPale, Color(0xFFFFF0E2), recorderPale)
            }
        )
    )
    // The glow is centred with a radius of 65% of the width, so on a 400px-wide area it spans
    // 260px and reaches past both side edges.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(
                recorderBrandOrange.copy(alpha = if (recorderDarkMode) 0.06f else 0.08f),
                Color.Transparent
            ),
            center = center,
            radius = size.width * 0.65f
        ),
        radius = size.width * 0.65f
    )
}

fun Modifier.recordingButtonHalo(): Modifier = drawBehind {
    // The radius uses the shorter side, so a 100×80 button gets a 49.6px halo, slightly more than
    // half its height.
    drawCircle(
        brush = Brush.radialGradient(
            listOf(
                recorderBrandOrange.copy(alpha = 0.24f),
                recorderBrandOrange.copy(alpha = 0.06f),
                Color.Transparent
            ),
            radius = size.minDimension * 0.62f,
            center = Offset(size.width / 2f, size.height / 2f)
        ),
        radius = size.minDimension * 0.62f
    )
}
