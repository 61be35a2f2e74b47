/*
 * Cancels a pending payment order from a Compose click. It closes the confirm dialog, then posts
 * the cancel request in a coroutine and branches on the status of the returned order. A paid order
 * goes to checkOrder, a closed one clears the stored request key and may reload checkout, and
 * anything else reports failure. busy is true for the whole request.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

class CancelOrderAction(
    private val scope: CoroutineScope,
    private val confirmCancelOrder: MutableState<Boolean>,
    private val repository: AccountRepository,
    private val pending: JSONObject,
    private val preferences: SharedPreferences,
    private val requestKey: String,
    private val viewedOrderId: String?,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val order: MutableState<JSONObject?>,
    private val message: MutableState<String>,
    private val membershipExpiry: MutableLongState,
    private val planId: String,
    private val period: String,
    private val initialQuote: JSONObject?,
    private val loading: MutableState<Boolean>,
    private val loadFailed: MutableState<Boolean>,
    private val catalog: MutableState<JSONObject?>,
    private val quote: MutableState<JSONObject?>,
    private val requestId: MutableState<String?>,
    private val initialized: MutableState<Boolean>,
    private val quoteFailed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmCancelOrder.value = false
        // The confirm dialog is already closed before this coroutine starts, so a failure leaves
        // it closed.
        scope.launch {
            busy.value = true
            try {
                // A missing "id" in pending or a missing "order" in the response throws, and the
                // generic catch below reports it.
                repository.call(
                    "/payments/orders/${pending.getString("id")}/cancel",
                    "POST",
                    JSONObject()
                ).getJSONObject("order").apply {
                    // optString gives an empty string when status is absent, and that case reaches
                    // the failure branch.
                    when (optString("status")) {
                        "PAID" -> {
                            // The cancel can lose a race with payment, so a PAID result goes to
                            // checkOrder instead of being treated as cancelled.
                            order.value = this
                            checkOrder(
                                repository,
                                context,
                                preferences,
                                requestKey,
                                order,
                                message,
                                membershipExpiry
                            )
                        }
                        "CLOSED" -> {
                            order.value = this
                            // Removing requestKey stops this closed order from being picked up
                            // again from preferences.
                            preferences.edit().remove(requestKey).apply()
                            // Checkout reloads only when no specific order was being viewed, so
                            // the viewedOrderId passed here is always null.
                            if (viewedOrderId == null) loadCheckout(
                                repository,
                                viewedOrderId,
                                planId,
                                period,
                                initialQuote,
                                preferences,
                                requestKey,
                                loading,
                                loadFailed,
                                catalog,
                                membershipExpiry,
                                order,
                                quote,
                                requestId,
                                initialized,
                                quoteFailed,
                                message,
                                context
                            )
                        }
                        else -> reportPaymentFailure(
                            context.getString(R.string.checkout_cancel_failed)
                        )
                    }
                }
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation is not reported as a cancel failure.
                throw error
            } catch (error: Exception) {
                reportPaymentFailure(
                    context.getString(R.string.checkout_cancel_failed),
                    error.message.orEmpty()
                )
            } finally {
                // Runs after success, failure or cancellation, so the busy flag never stays set.
                busy.value = false
            }
        }
    }
}
