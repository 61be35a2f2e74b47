package cn.draridex.jiyi

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends until drawerState.open() has finished opening the drawer.
 */
internal suspend fun CoroutineScope.openConversationDrawer(drawerState: DrawerState) {
    drawerState.open()
}
