/*
 * Renders a menu icon button that opens the navigation drawer, and disables it while busy.
 */
package cn.draridex.jiyi

import androidx.compose.material3.DrawerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DrawerMenuButton(
    private val busy: Boolean,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val drawer: DrawerState,
) {
    @Composable
    operator fun invoke() {
        RecorderIconButton(
            {
                // Focus is cleared first so a focused text field loses focus before the drawer
                // covers it.
                focus.clearFocus()
                // Opening the drawer suspends while it animates, so it is launched in the given
                // scope.
                scope.launch { drawer.open() }
            },
            enabled = !busy,
        ) {
            Text("☰")
        }
    }
}
