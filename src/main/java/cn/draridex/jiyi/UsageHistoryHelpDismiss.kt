/*
 * Callback that hides the help by setting the shared help flag to false.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

private class UsageHistoryHelpDismiss(
    private val help: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        help.value = false
    }
}
