/*
 * Describes how plan prices are shown (currency code, symbol and its position, amount strings, and
 * two flags), with a CNY default and a factory that fills blank fields.
 */
package cn.draridex.jiyi

data class PlanPrices(
    val currency: String,
    val symbol: String,
    val position: String,
    val amounts: List<String>,
    val converted: Boolean,
    val stale: Boolean
) {
    companion object {
        val cny = PlanPrices("CNY", "¥", "prefix", emptyList(), false, false)

        /** Falls back to [cny] without amounts; blank fields take the CNY defaults. */
        fun from(currency: String, symbol: String, position: String, amounts: List<String>, converted: Boolean = false, stale: Boolean = false): PlanPrices {
            // Empty amounts also discard the given converted and stale flags, since cny has both
            // set to false.
            if (amounts.isEmpty()) return cny
            return PlanPrices(
                currency.ifBlank { "CNY" },
                symbol.ifBlank { "¥" },
                position.ifBlank { "prefix" },
                amounts,
                converted,
                stale
            )
        }
    }
}
