/*
 * A retry callback that increments one of two shared counters, picked by whether the error text is
 * blank.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class RetryRefreshAction(
    private val errorState: MutableState<String>,
    private val refreshState: MutableIntState,
    private val quoteRefreshState: MutableIntState,
) : () -> Unit {
    // With an error the whole screen reloads, otherwise only the quote is fetched again.
    override fun invoke() {
        // Empty or whitespace-only error text counts as no error.
        if (errorState.value.isNotBlank()) {
            // Incrementing gives each tap a new counter value, even on repeated retries.
            refreshState.intValue = refreshState.intValue + 1
        } else {
            quoteRefreshState.intValue = quoteRefreshState.intValue + 1
        }
    }
}
