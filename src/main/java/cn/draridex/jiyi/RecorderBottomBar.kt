/*
 * Draws the recorder's bottom area as a composable object. With the main bar on, it draws a
 * RecorderNavigationBar and then a tab bar with one item per Screen; otherwise it draws only a
 * pale RecorderNavigationBar. Both RecorderNavigationBar calls are skipped while the heatmap
 * transition is active or settled on the heatmap. A tab tap writes to state the caller owns: entry
 * counters, the settings subpage and its saved state, the card flag and the navigation value.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecorderBottomBar(
    private val showMainBottomBar: Boolean,
    private val heatmapTransition: HistoryHeatmapTransitionState,
    private val selectedScreen: Screen,
    private val settingsSubpage: MutableState<String>,
    private val pageState: SaveableStateHolder,
    private val settingsStateKey: String,
    private val chatEntry: MutableIntState,
    private val settingsEntry: MutableState<Int>,
    private val showCard: MutableState<Boolean>,
    private val navigation: MutableState<RecorderNavigation>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (showMainBottomBar) {
            // Skipped if either flag is set, so isActive false with isSettledOnHeatmap true still
            // hides it.
            if (!heatmapTransition.isActive && !heatmapTransition.isSettledOnHeatmap) {
                RecorderNavigationBar(color = recorderSurface)
            }
            // Zero insets stop the bar from padding itself for system bars, so any such spacing
            // must come from the surrounding layout.
            NavigationBar(
                containerColor = recorderSurface,
                tonalElevation = 0.dp,
                windowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                // Tabs follow the declaration order of Screen.entries. This class only reads
                // selectedScreen, so the highlight moves once the caller passes in the new screen.
                Screen.entries.forEach { screen ->
                    NavigationBarItem(
                        selected = selectedScreen == screen,
                        onClick = {
                            // Taps are ignored while the history heatmap is committed open.
                            if (heatmapTransition.committedOpen) return@NavigationBarItem
                            chatEntry.intValue += 1
                            if (screen == Screen.SETTINGS) {
                                // chatEntry is bumped on every accepted tap, even on the current
                                // tab. A settings tap also clears the subpage.
                                settingsSubpage.value = ""
                                // Dropping the saved state under settingsStateKey means the
                                // settings page composes next time with nothing restored.
                                pageState.removeState(settingsStateKey)
                                // Each settings tap counts as a new visit, so two taps raise
                                // settingsEntry from 0 to 2.
                                settingsEntry.value += 1
                            }
                            showCard.value = false
                            navigation.value = navigation.value.select(screen)
                        },
                        icon = {
                            Icon(
                                painter = painterResource(
                                    if (selectedScreen == screen) screen.selectedIcon else screen.icon,
                                ),
                                contentDescription = stringResource(screen.title),
                                modifier = Modifier.size(24.dp),
                            )
                        },
                        label = {
                            Text(
                                text = stringResource(screen.title),
                                fontSize = 11.sp,
                                lineHeight = 14.sp,
                                textAlign = TextAlign.Center,
                                maxLines = 2,
                            )
                        },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = recorderAccent,
                            selectedTextColor = recorderAccent,
                            indicatorColor = recorderSoftOrange,
                        ),
                    )
                }
            }
        } else if (!heatmapTransition.isActive && !heatmapTransition.isSettledOnHeatmap) {
            // Without the main bar, only the pale RecorderNavigationBar is drawn, under the same
            // heatmap check as above.
            RecorderNavigationBar(color = recorderPale)
        }
    }
}
