/*
 * Fetches display prices and the plan-change quote concurrently and pairs them; the quote is null
 * while a change is already scheduled.
 */
package cn.draridex.jiyi

import android.content.Context
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

suspend fun loadPriceAndQuote(
    context: Context,
    nextOffers: List<DisplayPlan>,
    subscription: JSONObject,
    repository: AccountRepository,
    nextSelected: DisplayPlan,
    nextAnnual: Boolean,
): Pair<PlanPrices, JSONObject?> = coroutineScope {
    val prices = async { fetchPlanPrices(context, nextOffers) }
    // fetchPlanPrices turns its own exceptions into CNY prices, so a thrown quote request is what
    // fails this pair.
    val quote = async { fetchQuote(subscription, repository, nextSelected, nextAnnual) }
    prices.await() to quote.await()
}
