/*
 * Opens untranscribed history by replacing navigation with its openHistoryUntranscribed() result.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class OpenUntranscribedAction(
    private val navigation: MutableState<RecorderNavigation>,
) : () -> Unit {
    override fun invoke() { navigation.value = navigation.value.openHistoryUntranscribed() }
}
