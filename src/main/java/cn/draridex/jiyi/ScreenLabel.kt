/*
 * Draws a screen's title at 11 sp with a 14 sp line height, centered and capped at two lines, so a
 * long title wraps rather than running on.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class ScreenLabel(private val item: Screen) {
    @Composable
    operator fun invoke() {
            Text(stringResource(item.title), fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 14.sp, maxLines = 2)
    }
}
