/*
 * Shows the given reset string as a Compose Text inside a row scope.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class CardResetText(
    private val reset: String
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(text = reset)
    }
}
