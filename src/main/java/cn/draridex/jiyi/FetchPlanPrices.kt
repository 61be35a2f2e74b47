package cn.draridex.jiyi

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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

/**
 * Asks the recorder API for the plan prices in the currency of localeTag. cnyAmounts are the
 * catalog's yuan prices; the answer gives currency, symbol, position, converted, stale and
 * "amounts", one display amount for each entry of cnyAmounts in the same order.
 */
internal suspend fun RecorderApi.pricing(localeTag: String, cnyAmounts: List<Int>): JSONObject = withContext(Dispatchers.IO) {
    postJson("/api/pricing", JSONObject().put("locale", localeTag).put("cnyAmounts", JSONArray(cnyAmounts)), 15_000)
}

/** The "amounts" array of a pricing answer, as text; a missing array throws. */
internal fun JSONObject.planPriceAmounts(): List<String> {
    val amounts = getJSONArray("amounts")
    return (0 until amounts.length()).map { amounts.getString(it) }
}
