/*
 * Callback that moves navigation to history settings by replacing the shared navigation state.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenHistorySettings(private val navigation: MutableState<RecorderNavigation>) : () -> Unit {
    override fun invoke() {
        navigation.value = navigation.value.openHistorySettings()
    }
}
