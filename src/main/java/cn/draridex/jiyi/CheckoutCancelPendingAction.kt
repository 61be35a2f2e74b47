/*
 * Cancels a pending payment order on the server and acts on the status it returns: PAID reloads
 * checkout, CLOSED reloads and pays again if the price is unchanged, and any other status reports
 * a failure. The constructor holds the Compose state that loadCheckout and pay read and write, so
 * all three share one checkout state. invoke suspends and keeps busy true until it finishes.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class CheckoutCancelPendingAction(
    val repository: AccountRepository,
    val pending: JSONObject,
    val context: Context,
    val preferences: android.content.SharedPreferences,
    val requestKey: String,
    val busy: androidx.compose.runtime.MutableState<Boolean>,
    val conflictError: androidx.compose.runtime.MutableState<String>,
    val conflictOrder: androidx.compose.runtime.MutableState<JSONObject?>,
    val paymentError: androidx.compose.runtime.MutableState<String>,
    val viewedOrderId: String,
    val planId: String,
    val period: String,
    val loading: androidx.compose.runtime.MutableState<Boolean>,
    val loadFailed: androidx.compose.runtime.MutableState<Boolean>,
    val method: androidx.compose.runtime.MutableState<String?>,
    val catalog: androidx.compose.runtime.MutableState<JSONObject?>,
    val membershipExpiry: androidx.compose.runtime.MutableLongState,
    val order: androidx.compose.runtime.MutableState<JSONObject?>,
    val quote: androidx.compose.runtime.MutableState<JSONObject?>,
    val requestId: androidx.compose.runtime.MutableState<String?>,
    val initialized: androidx.compose.runtime.MutableState<Boolean>,
    val quoteFailed: androidx.compose.runtime.MutableState<Boolean>,
    val message: androidx.compose.runtime.MutableState<String?>,
    val cardLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val refresh: androidx.compose.runtime.MutableIntState,
) {
    /**
     * busy is reset in the finally block, so it clears on success, on failure and on cancellation.
     */
    suspend operator fun invoke() {
        busy.value = true
        conflictError.value = ""
        try {
            val closed = repository.call(
                "/payments/orders/${pending.getString("id")}/cancel",
                "POST",
                JSONObject()
            ).getJSONObject("order")
            // The earlier order was paid before the cancel took effect, so the conflict is dropped
            // and checkout is reloaded to show the paid result.
            if (closed.optString("status") == "PAID") {
                conflictOrder.value = null
                paymentError.value = context.getString(R.string.checkout_previous_paid)
                loadCheckout(repository, viewedOrderId, planId, period, preferences, requestKey, loading, loadFailed, method, catalog, membershipExpiry, order, quote, requestId, initialized, quoteFailed, message, context)
            } else if (closed.optString("status") == "CLOSED") {
                // The amount and currency are captured before loadCheckout replaces quote; both
                // are null if there was no quote.
                val previousAmount = quote.value?.optInt("amount")
                val previousCurrency = quote.value?.optString("currency", "CNY")
                conflictOrder.value = null
                // The entry is removed before loadCheckout, which gets the same preferences and
                // requestKey, so the reload cannot see the cancelled order's saved value.
                preferences.edit().remove(requestKey).apply()
                loadCheckout(repository, viewedOrderId, planId, period, preferences, requestKey, loading, loadFailed, method, catalog, membershipExpiry, order, quote, requestId, initialized, quoteFailed, message, context)
                // Pay again only if the reloaded quote still matches the price the user saw.
                if (!loadFailed.value && order.value == null && quote.value?.optInt("amount") == previousAmount && quote.value?.optString("currency", "CNY") == previousCurrency) {
                    pay(preferences, requestKey, repository, planId, period, cardLauncher, context, busy, message, order, requestId, quote, method, membershipExpiry, refresh, viewedOrderId, loading, loadFailed, catalog, initialized, quoteFailed, paymentError, conflictOrder, conflictError)
                } else if (!loadFailed.value) {
                    paymentError.value = context.getString(R.string.checkout_price_changed)
                }
            } else {
                // Any other status leaves the conflict order in place and shows the error beside
                // it.
                conflictError.value = context.getString(R.string.checkout_cancel_failed)
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that it is not reported as a failed cancel.
            throw failure
        } catch (_: Exception) {
            // The error goes to the conflict view if it is still showing; the PAID and CLOSED
            // branches clear it before reloading.
            if (conflictOrder.value != null) {
                conflictError.value = context.getString(R.string.checkout_cancel_failed)
            } else {
                paymentError.value = context.getString(R.string.checkout_cancel_failed)
            }
        } finally {
            busy.value = false
        }
    }
}
