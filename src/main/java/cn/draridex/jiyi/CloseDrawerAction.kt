/*
 * Suspends until the wrapped drawer state finishes closing.
 */
package cn.draridex.jiyi

import androidx.compose.material3.DrawerState

private class CloseDrawerAction(
    private val drawer: DrawerState,
) {
    suspend operator fun invoke() {
        drawer.close()
    }
}
