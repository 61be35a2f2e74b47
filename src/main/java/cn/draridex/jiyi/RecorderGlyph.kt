/*
 * Draws a 38dp white recorder icon: a rounded square while recording, otherwise a microphone made
 * of a pill body, a cradle arc, a stem and a base line. Every size is a fraction of the canvas, so
 * the shape scales with it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Composable
fun RecorderGlyph(isRecording: Boolean) {
    Canvas(modifier = Modifier.size(38.dp)) {
        // Stroke is 8.5% of the shorter side, about 3.2dp at 38dp, and is shared by the arc and
        // both lines.
        val stroke = size.minDimension * 0.085f
        if (isRecording) {
            val side = size.minDimension * 0.42f
            drawRoundRect(Color.White, topLeft = Offset((size.width - side) / 2f, (size.height - side) / 2f),
                size = Size(side, side), cornerRadius = CornerRadius(side * 0.16f, side * 0.16f))
        } else {
            val bodyWidth = size.width * 0.3f
            val bodyHeight = size.height * 0.48f
            val center = size.width / 2f
            // A corner radius of half the width gives the body fully round ends.
            drawRoundRect(Color.White, topLeft = Offset(center - bodyWidth / 2f, size.height * 0.13f),
                size = Size(bodyWidth, bodyHeight), cornerRadius = CornerRadius(bodyWidth / 2f, bodyWidth / 2f))
            // Sweeping 0 to 180 degrees clockwise draws the oval's lower half, the cradle under
            // the body.
            drawArc(Color.White, 0f, 180f, false, topLeft = Offset(size.width * 0.2f, size.height * 0.25f),
                size = Size(size.width * 0.6f, size.height * 0.48f), style = Stroke(stroke, cap = StrokeCap.Round))
            // The stem starts at 71% height, just above the arc's lowest point at 73%, so the two
            // overlap and join.
            drawLine(Color.White, Offset(center, size.height * 0.71f), Offset(center, size.height * 0.86f), stroke, StrokeCap.Round)
            drawLine(Color.White, Offset(size.width * 0.34f, size.height * 0.86f),
                Offset(size.width * 0.66f, size.height * 0.86f), stroke, StrokeCap.Round)
        }
    }
}
