/*
 * Renders a "+" icon button that runs the given create callback, and disables it while the busy
 * flag is set.
 */
package cn.draridex.jiyi

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class CreateButtonContent(
    private val busy: Boolean,
    private val create: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        RecorderIconButton(
            create,
            enabled = !busy,
        ) {
            Text("+")
        }
    }
}
