/*
 * Renders the body of a checkout screen inside a Compose column. It shows a summary surface first,
 * then one of three branches: paid, closed, or still open. The state holders passed in are read
 * during composition, and a few are written by buttons. Retry increments loadRefresh or
 * quoteRefresh, cancel sets confirmCancelOrder, and the details button toggles details. Payment
 * itself is delegated to the submitPayment callback. Availability is re-evaluated through
 * checkoutAvailable(catalog, method) each time a branch needs it.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Plain values fix the branch for one composition, while the MutableState holders let buttons
 * change shared state that callers also observe.
 */
private class CheckoutContentBody(
        private val paid: Boolean,
        private val closed: Boolean,
        private val method: String,
        private val submitPayment: () -> Unit,
        private val confirmCancelOrder: MutableState<Boolean>,
        private val annual: Boolean,
        private val amount: Int?,
        private val offer: JSONObject?,
        private val plan: DisplayPlan,
        private val quote: MutableState<JSONObject?>,
        private val currency: String,
        private val quoting: MutableState<Boolean>,
        private val message: MutableState<String>,
        private val membershipExpiry: MutableLongState,
        private val order: MutableState<JSONObject?>,
        private val loadFailed: MutableState<Boolean>,
        private val quoteFailed: MutableState<Boolean>,
        private val loadRefresh: MutableIntState,
        private val quoteRefresh: MutableIntState,
        private val busy: MutableState<Boolean>,
        private val loading: MutableState<Boolean>,
        private val catalog: MutableState<JSONObject?>,
        private val details: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The summary surface is always drawn, whatever the order state.
        Surface(color = recorderSurface, shape = CheckoutContentShapes.Item) {
            CheckoutSurfaceContent(
                    annual,
                    amount,
                    offer,
                    plan,
                    paid,
                    closed,
                    quote,
                    currency,
                    quoting,
            )
        }
        when {
            // Paid is tested before closed, so an order with both flags set shows the success
            // branch.
            paid -> {
                Text(
                        message.value.ifBlank { stringResource(R.string.checkout_success) },
                        color = recorderDarkGreen,
                        fontWeight = FontWeight.Bold,
                )
                // The expiry date is not shown for plan switches or orders still under review.
                val expiresAt =
                        membershipExpiry.longValue.takeUnless {
                            // takeUnless yields null when either condition holds, and the elvis
                            // then gives 0L. For example, a quote with action "switch" passes 0L
                            // whatever membershipExpiry holds.
                            quote.value?.optString("action") == "switch" ||
                                    order.value?.optString("grantStatus") == "REVIEW"
                        } ?: 0L
                // A present quote shows change details with that expiry, and without a quote only
                // the expiry date is shown.
                quote.value?.let { MembershipChangeDetails(it, expiresAt = expiresAt) }
                        ?: MembershipExpiryDate(expiresAt)
            }
            closed ->
                    Text(
                            stringResource(R.string.checkout_previous_closed),
                            color = recorderMuted,
                    )
            else -> {
                // The payment-methods section appears only for the "paypal" method.
                if (method == "paypal") {
                    Text(
                            stringResource(R.string.checkout_methods),
                            fontWeight = FontWeight.Bold,
                    )
                    Surface(color = recorderSurface, shape = RoundedCornerShape(12.dp)) {
                        CheckoutMethodsContent(method)
                    }
                }
                // The error text needs both a failure flag and a non-blank message, so a blank
                // message leaves just the retry button.
                if ((loadFailed.value || quoteFailed.value) && message.value.isNotBlank()) {
                    Text(message.value, color = MaterialTheme.colorScheme.error)
                }
                if (loadFailed.value || quoteFailed.value) {
                    // The button is enabled only while busy, loading and quoting are all false.
                    RecorderActionButton(
                            stringResource(R.string.recording_retry),
                            remember<() -> Unit> {
                                {
                                    // A load failure wins over a quote failure: when both flags
                                    // are set, only loadRefresh is incremented. The flags are read
                                    // when the button is clicked, not when the lambda was
                                    // remembered.
                                    if (loadFailed.value) {
                                        loadRefresh.intValue++
                                    } else {
                                        quoteRefresh.intValue++
                                    }
                                }
                            },
                            !busy.value && !loading.value && !quoting.value,
                    )
                }
                if (!checkoutAvailable(catalog, method)) {
                    Text(
                            stringResource(
                                    if (method == "paypal") R.string.paypal_unavailable
                                    else R.string.checkout_unavailable
                            ),
                            color = recorderMuted,
                    )
                }
                // The pending controls are hidden while busy is true.
                if (order.value?.optString("status") == "PENDING" && !busy.value) {
                    Text(
                            stringResource(R.string.checkout_pending),
                            color = recorderMuted,
                    )
                    // Resubmitting is offered only when checkout is available for this method.
                    if (checkoutAvailable(catalog, method)) {
                        RecorderTextButton(submitPayment) {
                            Text(stringResource(R.string.checkout_retry))
                        }
                    }
                    // Cancelling only raises confirmCancelOrder here and does not touch the order
                    // directly.
                    RecorderTextButton(
                            remember(confirmCancelOrder) { { confirmCancelOrder.value = true } },
                            role = RecorderActionRole.DANGER,
                    ) {
                        Text(stringResource(R.string.checkout_cancel))
                    }
                }
                // PayPal currency wording needs both the "paypal" method and availability, and
                // every other case falls back to the generic currency note.
                Text(
                        stringResource(
                                if (method == "paypal" && checkoutAvailable(catalog, method))
                                        R.string.paypal_currency
                                else R.string.checkout_currency
                        ),
                        color = recorderMuted,
                        fontSize = 12.sp,
                )
                // Shown when checkout is available but checkoutMethodConfigured, called with false
                // as its third argument, returns false for this method.
                if (checkoutAvailable(catalog, method) &&
                                !checkoutMethodConfigured(catalog.value, method, false)
                ) {
                    Text(stringResource(R.string.paypal_sandbox), color = recorderDarkGreen)
                }
            }
        }
        // The details toggle sits outside the branches, so it appears for any existing order, and
        // the order id shows only while details is true.
        order.value?.let { body ->
            RecorderTextButton(remember { { details.value = !details.value } }) {
                Text(stringResource(R.string.checkout_details))
            }
            if (details.value) {
                Text(
                        stringResource(R.string.checkout_order, body.optString("id")),
                        color = recorderMuted,
                        fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * A single rounded shape is shared by the summary surface.
 */
private object CheckoutContentShapes {
    val Item = RoundedCornerShape(20.dp)
}
