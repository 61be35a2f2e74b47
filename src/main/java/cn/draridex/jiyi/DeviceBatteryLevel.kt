/*
 * Shows a battery charge level as a small drawn battery next to a percentage label, both in the
 * recorder ink colour. The percent is checked once, and that checked value drives both the fill
 * width and the text. Null or out-of-range input leaves an empty outline and shows the fallback
 * text.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun DeviceBatteryLevel(
    percent: Int?,
    modifier: Modifier = Modifier,
    unknownText: String = "—"
) {
    // Values outside 0..100, such as 120 or -1, are treated like null rather than clamped.
    val validPercent = percent?.takeIf { it in 0..100 }
    val color = recorderInk
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(modifier = Modifier.size(width = 32.dp, height = 24.dp)) {
            val strokeWidth = 1.7.dp.toPx()
            val bodyTop = size.height * 0.20f
            // The body uses 85% of the width minus one stroke, which leaves room for the cap drawn
            // from 90% to 100%. Half a stroke of offset keeps the outline off the left edge.
            val bodySize = Size(size.width * 0.85f - strokeWidth, size.height * 0.60f)
            drawRoundRect(
                color = color,
                topLeft = Offset(strokeWidth / 2, bodyTop),
                size = bodySize,
                cornerRadius = CornerRadius(2.dp.toPx()),
                style = Stroke(width = strokeWidth)
            )
            drawRoundRect(
                color = color,
                topLeft = Offset(size.width * 0.90f, size.height * 0.38f),
                size = Size(size.width * 0.10f, size.height * 0.24f),
                cornerRadius = CornerRadius(1.dp.toPx())
            )
            // At zero percent only the outline and cap are drawn.
            if (validPercent != null && validPercent > 0) {
                val inset = 3.dp.toPx()
                drawRoundRect(
                    color = color,
                    topLeft = Offset(inset, bodyTop + inset),
                    size = Size(
                        (bodySize.width - inset * 2) * validPercent / 100f,
                        bodySize.height - inset * 2
                    ),
                    cornerRadius = CornerRadius(1.dp.toPx())
                )
            }
        }
        Text(
            text = validPercent?.let { "$it%" } ?: unknownText,
            color = color,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
}
