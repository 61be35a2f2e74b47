/*
 * Fills the draw area with a circle whose color comes from the stored packed value.
 */
package cn.draridex.jiyi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// 录音工具按钮的指示圆点
internal class RecordingToolIndicatorDraw(private val indicator: Long) : (DrawScope) -> Unit {
  override fun invoke(scope: DrawScope) {
    // Color(ULong) reads the long as Compose's packed color value, not an ARGB int; default radius
    // is half the smaller side.
    scope.drawCircle(color = Color(indicator.toULong()))
  }
}
