/*
 * Formats membership prices given in integer minor units, using the currency's fraction digits.
 */
package cn.draridex.jiyi

import java.math.BigDecimal
import java.util.Currency

fun membershipMoney(amount: Int, currency: String): String {
    val code = currency.uppercase()
    val digits = runCatching { Currency.getInstance(code).defaultFractionDigits }.getOrDefault(2)
    // Unknown codes or negative fraction digits fall back to 2, so amount 1999 in CNY becomes
    // 19.99 and shows as ¥19.99.
    val value = BigDecimal.valueOf(amount.toLong(), if (digits >= 0) digits else 2).toPlainString()
    return when (code) {
        "CNY" -> "¥$value"
        "USD" -> "US$$value"
        else -> "$code $value"
    }
}

/**
 * Only an exact, case-sensitive "CNY" yields a price; any other currency shows a dash.
 */
fun catalogPlanPrice(plan: DisplayPlan, annual: Boolean, currency: String): String =
    if (currency == "CNY") membershipMoney(
        checkoutAmount(
            plan.monthly,
            plan.yearly,
            annual
        ), currency
    ) else "—"

/**
 * The amount charged for a plan in minor units: the catalog's yuan price of the chosen period
 * times 100, so Plus monthly (69) gives 6900.
 */
fun checkoutAmount(monthly: Int, yearly: Int, annual: Boolean): Int = (if (annual) yearly else monthly) * 100

/** A CNY amount in minor units, e.g. 6900 gives ¥69.00. */
fun membershipCny(amount: Int): String = membershipMoney(amount, "CNY")

/**
 * The price shown for a plan before a quote exists. prices holds one converted amount for each
 * entry of paidCnyAmounts(), monthly then yearly per paid plan; a plan outside that table, or
 * prices without amounts, shows its CNY catalog price.
 */
fun planPriceText(prices: PlanPrices, plan: DisplayPlan, annual: Boolean): String {
    val index = displayPlans.filter { it.monthly > 0 }.indexOfFirst { it.name == plan.name }
    val amount = prices.amounts.getOrNull(index * 2 + if (annual) 1 else 0)
    if (index < 0 || amount == null) return catalogPlanPrice(plan, annual, "CNY")
    return if (prices.position == "suffix") "$amount${prices.symbol}" else "${prices.symbol}$amount"
}
