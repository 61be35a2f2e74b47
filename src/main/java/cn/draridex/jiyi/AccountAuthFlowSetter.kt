/*
 * Callback that writes the given flag into the shared account auth flow state, opening or closing
 * it.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class AccountAuthFlowSetter(private val accountAuthFlowOpen: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        accountAuthFlowOpen.value = open
    }
}
