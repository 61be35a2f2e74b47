/*
 * Click handler for a plan's checkout button that either asks for login, starts checkout under the
 * plan's name, or requests a new quote.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CheckoutClickAction(
    private val loggedIn: Boolean,
    private val onLoginRequired: () -> Unit,
    private val visibleQuote: JSONObject?,
    private val plan: DisplayPlan,
    private val checkoutState: MutableState<String>,
    private val quoteRefreshState: MutableIntState,
) : () -> Unit {
    // Starts checkout only with a still valid quote; a missing or expired quote is fetched again.
    override fun invoke() {
        when {
            // Login is checked first, so a logged-out tap never refreshes the quote.
            !loggedIn -> onLoginRequired()
            // A quote without quoteExpiresAt never expires; with expiry 1000 and now 1000 it is
            // refetched.
            visibleQuote != null && visibleQuote.optLong("quoteExpiresAt", Long.MAX_VALUE) > System.currentTimeMillis() ->
                checkoutState.value = plan.name
            else -> quoteRefreshState.intValue = quoteRefreshState.intValue + 1
        }
    }
}
