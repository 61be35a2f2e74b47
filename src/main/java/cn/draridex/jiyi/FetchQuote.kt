package cn.draridex.jiyi

import org.json.JSONObject

// No quote is fetched while a plan change is already scheduled.
suspend fun fetchQuote(
    subscription: JSONObject,
    repository: AccountRepository,
    nextSelected: DisplayPlan,
    nextAnnual: Boolean,
) = if (subscription.optJSONObject("scheduledChange") != null) {
    // A null quote means a change is already scheduled.
    null
} else {
    // Plan name is lowercased; period is "yearly" or "monthly".
    repository.call(
        "/payments/quote",
        method = "POST",
        body = JSONObject()
            .put("plan", nextSelected.name.lowercase())
            .put("period", if (nextAnnual) "yearly" else "monthly"),
    ).getJSONObject("quote")
}
