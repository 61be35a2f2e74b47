/*
 * Click handler that switches the shared page state to the subscription page.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class SettingsScreenLambda9_1_1(
    private val pageState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pageState.value = "subscription"
    }
}
