package cn.draridex.jiyi

import android.content.Context
import java.util.concurrent.CancellationException

// Any pricing failure other than cancellation falls back to CNY prices.
suspend fun fetchPlanPrices(context: Context, nextOffers: List<DisplayPlan>): PlanPrices = try {
    // Plans with monthly 0 are skipped; e.g. (10, 100) and (20, 200) send [10, 100, 20, 200].
    val pricing = RecorderApi(context).pricing(
        localeTag = AppLanguage.resultLanguage(context),
        cnyAmounts = nextOffers.filter { it.monthly > 0 }.flatMap { listOf(it.monthly, it.yearly) },
    )
    PlanPrices.from(
        currency = pricing.optString("currency"),
        symbol = pricing.optString("symbol"),
        position = pricing.optString("position"),
        amounts = pricing.planPriceAmounts(),
        converted = pricing.optBoolean("converted"),
        stale = pricing.optBoolean("stale"),
    )
} catch (error: CancellationException) {
    // Rethrown so cancellation of the caller is not turned into CNY prices.
    throw error
} catch (_: Exception) {
    // Covers network, parse and PlanPrices.from failures alike.
    PlanPrices.cny
}
