/*
 * Shows a fixed format string as a Compose Text inside a row, using invoke syntax.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class CardFormatText(
    private val format: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = format)
    }
}
