/*
 * Renders the already resolved bind string as button row content; scope is never read.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class BindLabel(
    private val bind: String
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(bind)
    }
}
