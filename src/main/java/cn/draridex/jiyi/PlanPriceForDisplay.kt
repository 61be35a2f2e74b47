/*
 * Maps a plan to the price string to display, using catalogPlanPrice with the current billing
 * period and settlement currency unless a quote applies.
 */
package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

internal class PlanPriceForDisplay(
    private val quotedPrice: String?,
    private val settlementCurrency: String,
    private val selected: DisplayPlan?,
    private val annualState: MutableState<Boolean>,
) : (DisplayPlan) -> String {
    // The quoted price only applies to the selected plan; others show the catalog price.
    override fun invoke(plan: DisplayPlan): String {
        // A null quote also falls back to the catalog price, and annualState is read on every
        // call, so prices follow the current period.
        return quotedPrice?.takeIf { plan.name == selected?.name } ?: catalogPlanPrice(
            plan,
            annualState.value,
            settlementCurrency,
        )
    }
}
