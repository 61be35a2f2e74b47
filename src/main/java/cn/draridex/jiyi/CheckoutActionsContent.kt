/*
 * Draws the checkout action buttons from state that the caller owns and passes in as MutableState
 * holders. A paid or closed order shows only a done button that calls onBack. Otherwise there is a
 * cost-details button, which copies the current quote into costDetailsQuote. Below it, a pending
 * order gets a check button that runs checkOrder on the given scope. Any other order gets a pay
 * button that calls submitPayment.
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun CheckoutActionsContent(
    paid: Boolean,
    closed: Boolean,
    onBack: () -> Unit,
    quoteMatches: Boolean,
    amount: Int?,
    currency: String,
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
    message: MutableState<String>,
    membershipExpiry: MutableLongState,
    method: MutableState<String>,
    catalog: MutableState<JSONObject?>
) {
    // A finished order needs no further action, so the only choice is to leave the screen.
    if (paid || closed) {
        RecorderActionButton(stringResource(R.string.membership_done), onBack)
    } else {
        // A quote without quoteExpiresAt falls back to Long.MAX_VALUE, so it counts as unexpired.
        // A null quote yields 0L, which is never later than the current time.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cost details are viewable for a pending order or a quote that has not expired yet
            val actionable = !busy.value && !loading.value && !loadFailed.value &&
                    !quoting.value && !quoteFailed.value &&
                    quoteMatches && amount != null &&
                    (
                            order.value?.optString("status") == "PENDING" ||
                                    (quote.value?.optLong("quoteExpiresAt", Long.MAX_VALUE) ?: 0L) > System.currentTimeMillis()
                            )
            RecorderTextButton(onClick = {
                if (actionable) {
                    // A pending order can make the button actionable even with no quote; in that
                    // case nothing is assigned.
                    quote.value?.let {
                        // Rebuilding the quote from its string gives a separate object, so adding
                        // amount and currency leaves the quote itself unchanged. checkNotNull
                        // cannot fail here because actionable already requires a non-null amount.
                        val snapshot = JSONObject(it.toString()).put("amount", checkNotNull(amount)).put("currency", currency)
                        costDetailsQuote.value = snapshot
                    }
                }
            }, enabled = actionable) { Text(stringResource(R.string.membership_cost_details)) }
            if (order.value?.optString("status") == "PENDING") {
                RecorderActionButton(stringResource(R.string.checkout_check), {
                    scope.launch {
                        // Setting busy disables this button and the cost-details button until the
                        // check ends, and finally clears it on success or failure.
                        busy.value = true
                        try {
                            checkOrder(repository, context, preferences, requestKey, order, message, membershipExpiry)
                        } catch (e: Exception) {
                            // A failed check is shown as text in message instead of escaping the
                            // coroutine.
                            message.value = errorText(context, e)
                        } finally {
                            busy.value = false
                        }
                    }
                }, !busy.value)
            } else {
                RecorderActionButton(
                    if (busy.value) stringResource(R.string.account_working) else stringResource(R.string.membership_pay_amount, amount?.let { membershipMoney(it, currency) } ?: "—"),
                    submitPayment,
                    enabled = !busy.value && !loading.value && !loadFailed.value && !quoting.value && amount != null && isAvailable(catalog, method.value)
                )
            }
        }
    }
}
