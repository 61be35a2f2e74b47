/*
 * Renders the action area of a membership checkout screen from state held by its caller. While the
 * order is neither paid nor closed, it shows a quote-refresh button plus either a status-check
 * button for a pending order or a pay button. Otherwise it shows a single done button that calls
 * onBack. Every flag is a shared MutableState, so the busy flag set by the check coroutine
 * disables these same buttons until that coroutine ends.
 */
package cn.draridex.jiyi

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable
private fun CheckoutContentSlot(
    paid: Boolean,
    closed: Boolean,
    onBack: () -> Unit,
    quoteMatches: Boolean,
    amount: Int?,
    currency: String,
    method: String,
    submitPayment: () -> Unit,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>,
    quoting: MutableState<Boolean>,
    quoteFailed: MutableState<Boolean>,
    order: MutableState<JSONObject?>,
    quote: MutableState<JSONObject?>,
    costDetailsQuote: MutableState<JSONObject?>,
    scope: CoroutineScope,
    repository: AccountRepository,
    context: Context,
    preferences: SharedPreferences,
    requestKey: String,
    message: MutableState<String?>,
    membershipExpiry: MutableLongState,
    catalog: MutableState<JSONObject?>
) {
    if (!paid && !closed) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // A pending order always allows a refresh; otherwise only while the quote has not expired
            val canRefresh = !busy.value && !loading.value && !loadFailed.value && !quoting.value && !quoteFailed.value && quoteMatches && amount != null && (
                order.value?.optString("status") == "PENDING" || (quote.value?.optLong("quoteExpiresAt", Long.MAX_VALUE) ?: 0L) > System.currentTimeMillis()
            )
            // canRefresh is captured at composition time and checked again inside RefreshQuote
            // before anything is cleared.
            RecorderTextButton(onClick = { RefreshQuote(canRefresh, quote, amount, currency, costDetailsQuote) }, enabled = canRefresh, text = { Text(stringResource(R.string.photo_retry)) })
            if (order.value?.optString("status") == "PENDING") {
                RecorderActionButton(
                    text = stringResource(R.string.checkout_check),
                    enabled = !busy.value,
                    onClick = {
                        scope.launch {
                            busy.value = true
                            try {
                                checkOrder(repository, context, preferences, requestKey, order, message, membershipExpiry)
                            } catch (cause: CancellationException) {
                                // Cancellation is rethrown so that leaving the composition stops
                                // the coroutine instead of being reported as a payment failure.
                                throw cause
                            } catch (cause: Exception) {
                                reportPaymentFailure(errorText(context, cause), cause.message.orEmpty())
                            } finally {
                                // Runs on success, failure and cancellation alike, so the buttons
                                // are never left disabled by this coroutine.
                                busy.value = false
                            }
                        }
                    }
                )
            } else {
                RecorderActionButton(
                    text = if (busy.value) {
                        stringResource(R.string.account_working)
                    } else {
                        stringResource(R.string.membership_pay_amount, amount?.let { membershipMoney(it, currency) } ?: "—")
                    },
                    enabled = !busy.value && !loading.value && !loadFailed.value && !quoting.value && amount != null && available(catalog, method),
                    onClick = { submitPayment() }
                )
            }
        }
    } else {
        RecorderActionButton(stringResource(R.string.membership_done), onBack)
    }
}

private fun RefreshQuote(
    canRefresh: Boolean,
    quote: MutableState<JSONObject?>,
    amount: Int?,
    currency: String,
    costDetailsQuote: MutableState<JSONObject?>
) {
    if (!canRefresh) return
    // Clearing the quote first makes canRefresh false for a non-pending order until a new quote is
    // stored, which blocks repeated taps.
    quote.value = null
    // A null amount does nothing here; the canRefresh check already requires amount to be
    // non-null.
    amount?.let { refreshMembershipCostDetails(it, currency, costDetailsQuote, quote) } ?: Unit
}
