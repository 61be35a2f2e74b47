/*
 * Handles a navigation tap in a fixed order. It bumps the chat entry counter, resets settings to
 * its top level when SETTINGS is chosen, hides the card, and then stores the navigation state
 * returned by select.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.saveable.SaveableStateHolder
import kotlin.jvm.internal.Lambda

internal class SelectScreenAction internal constructor(private val item: Screen, private val settingsSubpage: MutableState<String>, private val pageState: SaveableStateHolder, private val settingsStateKey: String, private val chatEntryDelegate: MutableIntState, private val settingsEntryDelegate: MutableState<Int>, private val showCardDelegate: MutableState<Boolean>, private val navigationDelegate: MutableState<RecorderNavigation>) : Lambda<Unit>(0), Function0<Unit> {
    override operator fun invoke() {
        // The counter increments even when the tapped screen is already current, so each tap
        // yields a new value.
        chatEntryDelegate.intValue = chatEntryDelegate.intValue + 1
        if (item == Screen.SETTINGS) {
            settingsSubpage.value = ""
            // Clearing the subpage and dropping the saved state together make settings reopen at
            // its top level instead of restoring the earlier subpage.
            pageState.removeState(settingsStateKey)
            settingsEntryDelegate.value = settingsEntryDelegate.value + 1
        }
        showCardDelegate.value = false
        navigationDelegate.value = navigationDelegate.value.select(item)
    }
}
