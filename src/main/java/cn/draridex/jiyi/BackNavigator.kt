/*
 * Callback that steps navigation back by replacing the shared state with its back() result.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class BackNavigator(private val navigation: MutableState<RecorderNavigation>) : () -> Unit {
    override fun invoke() {
        navigation.value = navigation.value.back()
    }
}
