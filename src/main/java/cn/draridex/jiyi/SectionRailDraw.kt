/*
 * Draws the decoration of one rail cell. A full-width 1dp line in the tick colour runs along the
 * top edge, and a fainter one along the bottom edge. A small downward triangle sits near the top
 * centre, and a 2dp vertical stroke rises 10dp from the bottom at the centre. As a DrawScope
 * function it can be passed straight to a Canvas as onDraw.
 */
package cn.draridex.jiyi

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class SectionRailDraw(
	private val tickColor: Color,
	private val pointerColor: Color
) : (DrawScope) -> Unit {
	override fun invoke(
		drawScope: DrawScope
	) {
		drawScope.drawLine(
			color = tickColor,
			start = Offset.Zero,
			end = Offset(drawScope.size.width, 0f),
			strokeWidth = with(drawScope) { 1.dp.toPx() }
		)
		// The bottom line uses the tick colour at 40% alpha, so it reads fainter than the top
		// line.
		drawScope.drawLine(
			color = tickColor.copy(alpha = 0.4f),
			start = Offset(0f, drawScope.size.height),
			end = Offset(drawScope.size.width, drawScope.size.height),
			strokeWidth = with(drawScope) { 1.dp.toPx() }
		)
		val centerX = drawScope.size.width / 2f
		val pointerHalfWidth = with(drawScope) { 4.dp.toPx() }
		// Downward-pointing triangle marking the centre of the rail
		val pointer = Path().apply {
			// The triangle is 8dp wide (two 4dp halves) and spans y = 3dp to 9dp, with its tip at
			// 9dp under the centre.
			moveTo(centerX - pointerHalfWidth, with(drawScope) { 3.dp.toPx() })
			lineTo(centerX + pointerHalfWidth, with(drawScope) { 3.dp.toPx() })
			lineTo(centerX, with(drawScope) { 9.dp.toPx() })
			close()
		}
		drawScope.drawPath(path = pointer, color = pointerColor)
		// The 2dp stroke covers the last 10dp of the height; on the 10dp canvas in
		// SectionRowContent that is the full height, so it overlaps the triangle.
		drawScope.drawLine(
			color = pointerColor,
			start = Offset(centerX, drawScope.size.height - with(drawScope) { 10.dp.toPx() }),
			end = Offset(centerX, drawScope.size.height),
			strokeWidth = with(drawScope) { 2.dp.toPx() }
		)
	}
}
