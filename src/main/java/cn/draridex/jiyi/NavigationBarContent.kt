/*
 * Fills a navigation bar row with one item per Screen entry, in enum order. An item shows as
 * selected when its entry equals the screen given at construction. Its click runs a
 * SelectScreenAction that shares the same navigation, settings and card state holders, and
 * ScreenIcon and ScreenLabel draw its icon and label.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

internal class NavigationBarContent(
    private val screen: Screen,
    private val settingsSubpage: MutableState<String>,
    private val pageState: SaveableStateHolder,
    private val settingsStateKey: String,
    private val chatEntryDelegate: MutableIntState,
    private val settingsEntryDelegate: MutableState<Int>,
    private val showCardDelegate: MutableState<Boolean>,
    private val navigationDelegate: MutableState<RecorderNavigation>
) {
    @Composable
    operator fun invoke(NavigationBar: RowScope) {
            for (screen in Screen.entries) {
                // The loop variable shadows the field, so the qualified this is needed to compare
                // against the current screen. The three colors go by position as the selected
                // icon, selected text and indicator colors.
                NavigationBar.NavigationBarItem(selected = screen == this@NavigationBarContent.screen, onClick = SelectScreenAction(screen, settingsSubpage, pageState, settingsStateKey, chatEntryDelegate, settingsEntryDelegate, showCardDelegate, navigationDelegate), icon = {
                    ScreenIcon(screen)()
                }, label = {
                    ScreenLabel(screen)()
                }, colors = NavigationBarItemDefaults.colors(recorderDarkGreen, recorderDarkGreen, recorderSoftGreen))
            }
    }
}
