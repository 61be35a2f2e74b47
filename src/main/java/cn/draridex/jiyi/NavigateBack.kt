/*
 * Callback that replaces the shared navigation state with the result of its back step.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class NavigateBack(
    private val navigation: MutableState<RecorderNavigation>
) : () -> Unit {
    override fun invoke() {
        navigation.value = navigation.value.back()
    }
}
