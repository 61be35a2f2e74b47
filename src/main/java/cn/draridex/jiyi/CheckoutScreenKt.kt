/*
 * Provides the handlers behind the checkout screen's payment conflict, cost details link and
 * disposal. When a pending order blocks a new payment, checkoutPaymentAction hands back a suspend
 * lambda that calls runCheckoutPayment. That function asks the server to cancel the pending order,
 * then branches on the status it gets back. All results go into Compose state holders passed in by
 * the caller, so busy, conflictOrder, conflictError, quote and order are shared with the screen.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * When the effect leaves composition, calls RecorderFeedback.forget with the "checkout-payment"
 * key.
 */
internal val checkoutDisposeEffect: DisposableEffectScope.() -> DisposableEffectResult = {
    onDispose { RecorderFeedback.forget("checkout-payment") }
}

internal fun costDetailsClick(
    canViewCostDetails: Boolean,
    quote: MutableState<JSONObject?>,
    amount: Int?,
    currency: String?,
    costDetailsQuote: MutableState<JSONObject?>
): () -> Unit = {
    if (canViewCostDetails) {
        // Re-parses the quote from its string form, so changing costDetailsQuote leaves quote
        // untouched. checkNotNull throws when a quote exists but amount is null.
        quote.value?.let { value ->
            costDetailsQuote.value = JSONObject(value.toString())
                .put("amount", checkNotNull(amount))
                .put("currency", currency)
        }
    }
}

/**
 * Needs pending to hold an "id"; the cancel response must contain an "order" object, otherwise
 * getJSONObject throws and the generic catch runs.
 */
private suspend fun runCheckoutPayment(
    repository: AccountRepository,
    pending: JSONObject,
    context: Context,
    preferences: SharedPreferences,
    requestKey: String,
    busy: MutableState<Boolean>,
    conflictError: MutableState<String>,
    conflictOrder: MutableState<JSONObject?>,
    viewedOrderId: String?,
    planId: String,
    period: String,
    initialQuote: JSONObject?,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    catalog: MutableState<JSONObject?>,
    membershipExpiry: MutableLongState,
    order: MutableState<JSONObject?>,
    quote: MutableState<JSONObject?>,
    requestId: MutableState<String?>,
    initialized: MutableState<Boolean>,
    quoteFailed: MutableState<Boolean>,
    message: MutableState<String>,
    method: String,
    cardLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    refresh: MutableIntState
) {
    // Keeps busy true for the whole cancel, reload and any repeat payment, and clears any earlier
    // conflict message.
    busy.value = true
    conflictError.value = ""
    try {
        val latest = repository.call("/payments/orders/${pending.getString("id")}/cancel", "POST", JSONObject()).getJSONObject("order")
        // PAID means the earlier order went through, so the dialog closes and the checkout reloads
        // without paying again.
        if (latest.optString("status") == "PAID") {
            conflictOrder.value = null
            reportPaymentFailure(context.getString(R.string.checkout_previous_paid))
            loadCheckout(repository, viewedOrderId, planId, period, initialQuote, preferences, requestKey, loading, loadFailed, catalog, membershipExpiry, order, quote, requestId, initialized, quoteFailed, message, context)
        } else if (latest.optString("status") == "CLOSED") {
            // Saved before the reload because loadCheckout may replace quote.value. A missing
            // amount reads as 0 and a missing currency as "CNY".
            val previousAmount = quote.value?.optInt("amount")
            val previousCurrency = quote.value?.optString("currency", "CNY")
            conflictOrder.value = null
            // Drops the saved entry under requestKey before loadCheckout, which gets the same
            // preferences and key, runs.
            preferences.edit().remove(requestKey).apply()
            loadCheckout(repository, viewedOrderId, planId, period, initialQuote, preferences, requestKey, loading, loadFailed, catalog, membershipExpiry, order, quote, requestId, initialized, quoteFailed, message, context)
            // Pay again only when the reloaded quote still has the same price.
            if (!loadFailed.value && order.value == null && quote.value?.optInt("amount") == previousAmount && quote.value?.optString("currency", "CNY") == previousCurrency) {
                // Example: before 3000 CNY and after 3000 CNY, so pay runs. After 3500 CNY, the
                // price-changed failure is shown instead. After a failed reload, neither happens.
                pay(method, preferences, requestKey, repository, planId, period, cardLauncher, context, busy, message, catalog, order, requestId, quote, membershipExpiry, refresh, viewedOrderId, initialQuote, loading, loadFailed, initialized, quoteFailed, conflictOrder, conflictError)
            } else if (!loadFailed.value) reportPaymentFailure(context.getString(R.string.checkout_price_changed))
        } else conflictError.value = context.getString(R.string.checkout_cancel_failed)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a failed cancel.
        throw error
    } catch (error: Exception) {
        // If the conflict dialog is still open, the error is shown there. Otherwise, since the
        // PAID and CLOSED branches clear conflictOrder, it goes out through reportPaymentFailure
        // with the exception text.
        if (conflictOrder.value != null) conflictError.value = context.getString(R.string.checkout_cancel_failed)
        else reportPaymentFailure(context.getString(R.string.checkout_cancel_failed), error.message.orEmpty())
    } finally {
        // Runs on success, failure and cancellation alike.
        busy.value = false
    }
}

/**
 * Only captures the arguments; nothing runs until the caller invokes the returned lambda from a
 * coroutine.
 */
internal fun checkoutPaymentAction(
    repository: AccountRepository,
    pending: JSONObject,
    context: Context,
    preferences: SharedPreferences,
    requestKey: String,
    busy: MutableState<Boolean>,
    conflictError: MutableState<String>,
    conflictOrder: MutableState<JSONObject?>,
    viewedOrderId: String?,
    planId: String,
    period: String,
    initialQuote: JSONObject?,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    catalog: MutableState<JSONObject?>,
    membershipExpiry: MutableLongState,
    order: MutableState<JSONObject?>,
    quote: MutableState<JSONObject?>,
    requestId: MutableState<String?>,
    initialized: MutableState<Boolean>,
    quoteFailed: MutableState<Boolean>,
    message: MutableState<String>,
    method: String,
    cardLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    refresh: MutableIntState
): suspend () -> Unit = {
    runCheckoutPayment(
        repository, pending, context, preferences, requestKey, busy, conflictError, conflictOrder,
        viewedOrderId, planId, period, initialQuote, loading, loadFailed, catalog, membershipExpiry, order, quote, requestId,
        initialized, quoteFailed, message, method, cardLauncher, refresh
    )
}
