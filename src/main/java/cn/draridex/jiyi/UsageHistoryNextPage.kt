/*
 * Callback that advances the shared page number by one, taking page 1 to 2.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState

private class UsageHistoryNextPage(
    private val page: MutableIntState
) : () -> Unit {
    override fun invoke() {
        page.intValue = page.intValue + 1
    }
}
