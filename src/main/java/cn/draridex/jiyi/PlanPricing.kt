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
