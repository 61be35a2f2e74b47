/*
 * The steps behind the checkout screen: load the catalog, the saved request's order and the quote;
 * place an order and hand it to WeChat Pay, Alipay or the PayPal card screen; check an order until
 * the server reports it paid or closed. The server alone decides whether an order is paid; these
 * steps only ask it and show what it answers.
 *
 * The request of a checkout is saved under requestKey as {"requestId", "orderId"}: a retry or a
 * later visit reuses the same request id, so the server hands back the same order instead of
 * opening another, and the saved order id lets the screen pick that order up again.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

/** The owner of the checkout's feedback entries; the screen forgets them when it leaves. */
private const val CHECKOUT_FEEDBACK = "checkout-payment"

/**
 * An order may go to the payment provider only while it is PENDING and has not expired.
 */
internal fun canLaunchPayment(status: String, expiresAt: Long, now: Long): Boolean =
    status == "PENDING" && expiresAt > now

/** Shows a payment failure; detail, when given, is the technical text behind it. */
internal fun reportPaymentFailure(message: String, detail: String = "") {
    RecorderFeedback.show(RecorderFailure(CHECKOUT_FEEDBACK, detail.ifBlank { message }, message))
}

/** The message for a failed payment step: the account error of its reason, else the generic one. */
internal fun errorText(context: Context, error: Exception): String =
    context.getString(accountError((error as? AccountException)?.reason.orEmpty()))

/**
 * A method is available when the catalog lists it and does not mark it unavailable. Without a
 * catalog nothing is available.
 */
internal fun isAvailable(catalog: MutableState<JSONObject?>, id: String): Boolean {
    val methods = catalog.value?.optJSONArray("methods") ?: return false
    return (0 until methods.length()).any { index ->
        val method = methods.getJSONObject(index)
        method.optString("id") == id && method.optBoolean("available", true)
    }
}

private fun savedCheckoutRequest(preferences: SharedPreferences, requestKey: String): JSONObject? =
    preferences.getString(requestKey, null)?.let { runCatching { JSONObject(it) }.getOrNull() }

private fun saveCheckoutRequest(preferences: SharedPreferences, requestKey: String, requestId: String, orderId: String?) {
    preferences.edit().putString(requestKey, JSONObject().put("requestId", requestId).put("orderId", orderId ?: JSONObject.NULL).toString()).apply()
}

/**
 * Asks the server for the order's current state. A paid or closed order no longer belongs to the
 * saved request, so the request is dropped; a paid one also brings the new membership expiry, and
 * a grant still under review says so in message.
 */
internal suspend fun checkOrder(
    repository: AccountRepository,
    context: Context,
    preferences: SharedPreferences,
    requestKey: String,
    order: MutableState<JSONObject?>,
    message: MutableState<in String>,
    membershipExpiry: MutableLongState,
) {
    val current = order.value ?: return
    val latest = repository.call("/payments/orders/${current.getString("id")}").getJSONObject("order")
    order.value = latest
    when (latest.optString("status")) {
        "PAID" -> {
            preferences.edit().remove(requestKey).apply()
            if (latest.optString("grantStatus") == "REVIEW") {
                message.value = context.getString(R.string.membership_payment_review)
            } else {
                membershipExpiry.longValue = repository.call("/subscription").optLong("expiresAt")
                message.value = ""
            }
        }
        "CLOSED" -> {
            preferences.edit().remove(requestKey).apply()
            message.value = ""
        }
    }
}

/**
 * Loads what the checkout shows: the catalog, the viewed order or the saved request's order, and a
 * quote when no order fixes the price. A failed catalog or order load sets loadFailed; a failed
 * quote sets quoteFailed; either leaves its message. initialQuote is used once, on the first load.
 */
internal suspend fun loadCheckout(
    repository: AccountRepository,
    viewedOrderId: String?,
    planId: String,
    period: String,
    initialQuote: JSONObject?,
    preferences: SharedPreferences,
    requestKey: String,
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
    context: Context,
) {
    loading.value = true
    loadFailed.value = false
    quoteFailed.value = false
    try {
        catalog.value = repository.call("/payments/catalog")
        val saved = savedCheckoutRequest(preferences, requestKey)
        requestId.value = saved?.optString("requestId")?.takeIf { it.isNotBlank() }
        val orderId = viewedOrderId ?: saved?.optString("orderId")?.takeIf { it.isNotBlank() && it != "null" }
        order.value = orderId?.let { repository.call("/payments/orders/$it").getJSONObject("order") }
        // A saved request whose order has closed is dropped, so the checkout starts afresh.
        if (viewedOrderId == null && order.value?.optString("status") == "CLOSED") {
            preferences.edit().remove(requestKey).apply()
            requestId.value = null
            order.value = null
        }
        if (order.value?.optString("status") == "PAID") {
            membershipExpiry.longValue = repository.call("/subscription").optLong("expiresAt")
        }
        message.value = ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        loadFailed.value = true
        message.value = errorText(context, error)
        loading.value = false
        return
    }
    try {
        if (!initialized.value && initialQuote != null) {
            quote.value = initialQuote
        } else if (order.value == null) {
            quote.value = repository.call(
                "/payments/quote",
                "POST",
                JSONObject().put("plan", planId).put("period", period),
            ).getJSONObject("quote")
        }
        initialized.value = true
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        quoteFailed.value = true
        message.value = errorText(context, error)
    } finally {
        loading.value = false
    }
}

/**
 * Places the order for the chosen method, or gets back the pending one of the same request, and
 * hands it to the method: WeChat Pay and Alipay open their apps, PayPal opens the card screen
 * through cardLauncher. Alipay answers in place, so its order is checked right away; the others are
 * checked when the payer returns. A pending order whose price no longer holds opens the conflict
 * instead; a price that moved under a new order reloads the checkout.
 */
internal suspend fun pay(
    method: String,
    preferences: SharedPreferences,
    requestKey: String,
    repository: AccountRepository,
    planId: String,
    period: String,
    cardLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    catalog: MutableState<JSONObject?>,
    order: MutableState<JSONObject?>,
    requestId: MutableState<String?>,
    quote: MutableState<JSONObject?>,
    membershipExpiry: MutableLongState,
    refresh: MutableIntState,
    viewedOrderId: String?,
    initialQuote: JSONObject?,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    initialized: MutableState<Boolean>,
    quoteFailed: MutableState<Boolean>,
    conflictOrder: MutableState<JSONObject?>,
    conflictError: MutableState<String>,
) {
    if (!isAvailable(catalog, method)) return reportPaymentFailure(context.getString(R.string.checkout_unavailable))
    busy.value = true
    message.value = ""
    try {
        // Saved before the order is placed, so a retry or a recreated screen asks for the same
        // order.
        val request = requestId.value ?: UUID.randomUUID().toString().also {
            requestId.value = it
            saveCheckoutRequest(preferences, requestKey, it, null)
        }
        val body = JSONObject().put("plan", planId).put("period", period).put("method", method).put("requestId", request)
        // The amount the payer saw: a pending order's own amount, else the quoted CNY price. PayPal
        // charges in another currency, so a new PayPal order carries none.
        val pending = order.value?.takeIf { it.optString("status") == "PENDING" }
        val expected = pending?.optInt("amount") ?: quote.value?.optInt("amount")?.takeIf { method != "paypal" }
        if (expected != null) body.put("expectedAmount", expected)
        val response = repository.call("/payments/orders", "POST", body)
        val placed = response.getJSONObject("order")
        order.value = placed
        saveCheckoutRequest(preferences, requestKey, request, placed.getString("id"))
        when {
            placed.optString("status") == "PAID" -> {
                checkOrder(repository, context, preferences, requestKey, order, message, membershipExpiry)
                refresh.intValue++
            }
            !canLaunchPayment(placed.optString("status"), placed.optLong("expiresAt"), System.currentTimeMillis()) ->
                checkOrder(repository, context, preferences, requestKey, order, message, membershipExpiry)
            method == "wechat" -> WechatPayment.launch(context, response.getJSONObject("payment"))
            method == "alipay" -> {
                val status = AlipayPayment.launch(context, response.getJSONObject("payment"))
                checkOrder(repository, context, preferences, requestKey, order, message, membershipExpiry)
                when {
                    order.value?.optString("status") == "PAID" -> refresh.intValue++
                    // 6001 is Alipay's answer when the payer backs out.
                    status == "6001" -> message.value = context.getString(R.string.checkout_cancelled)
                }
            }
            method == "paypal" -> cardLauncher.launch(
                Intent(context, PayPalCardActivity::class.java).putExtra("orderId", placed.getString("id"))
            )
            else -> throw AccountException("PAYMENT_UNAVAILABLE")
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val reason = (error as? AccountException)?.reason
        when {
            reason == "AMOUNT_CHANGED" && order.value?.optString("status") == "PENDING" -> {
                // The payer decides whether to cancel the pending order and pay the new price.
                conflictError.value = ""
                conflictOrder.value = order.value
            }
            reason == "AMOUNT_CHANGED" -> {
                loadCheckout(repository, viewedOrderId, planId, period, initialQuote, preferences, requestKey, loading, loadFailed, catalog, membershipExpiry, order, quote, requestId, initialized, quoteFailed, message, context)
                reportPaymentFailure(context.getString(R.string.checkout_price_changed))
            }
            else -> reportPaymentFailure(errorText(context, error), error.message.orEmpty())
        }
    } finally {
        busy.value = false
    }
}

/**
 * Shows a failed capture of the card screen's order: in the conflict dialog while it is open,
 * otherwise on the checkout page and as a payment failure. The order itself is left as the server
 * last reported it.
 */
internal fun showPaymentError(
    repository: AccountRepository,
    context: Context,
    message: MutableState<String>,
    conflictOrder: MutableState<JSONObject?>,
    conflictError: MutableState<String>,
    error: Exception,
) {
    val text = errorText(context, error)
    if (conflictOrder.value != null) {
        conflictError.value = text
    } else {
        message.value = text
        reportPaymentFailure(text, error.message.orEmpty())
    }
}
