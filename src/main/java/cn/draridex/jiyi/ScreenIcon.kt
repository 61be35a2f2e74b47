/*
 * Draws a screen's icon at 24 dp and uses its title string as the content description, so
 * accessibility services announce the same text as the label.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class ScreenIcon(private val item: Screen) {
    @Composable
    operator fun invoke() {
            Icon(painterResource(item.icon), stringResource(item.title), Modifier.size(24.dp))
    }
}
