/*
 * Renders the checkout panel inside a Compose column from state passed in by the caller. It draws
 * a plan summary surface, then one of three branches picked by paid, closed or neither, and
 * finally an order-details toggle whenever an order exists. Plain values come in fixed, while the
 * MutableState holders are read here and written through small action objects: method,
 * methodsExpanded, details and confirmCancelOrder. Payment is delegated to submitPayment, and
 * cancelling only raises confirmCancelOrder for the caller to handle. Whether each payment method
 * is usable is decided by isAvailable against the catalog state.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.DateFormat
import java.util.Date

import org.json.JSONObject

/**
 * Holds everything Content needs, so the caller owns all state and this class only reads it or
 * flips the holders listed above.
 */
internal class CheckoutColumnContent(
    private val paid: Boolean,
    private val closed: Boolean,
    private val methodsExpanded: MutableState<Boolean>,
    private val submitPayment: () -> Unit,
    private val annual: Boolean,
    private val amount: Int?,
    private val currency: String,
    private val offer: JSONObject?,
    private val plan: DisplayPlan,
    private val quote: MutableState<JSONObject?>,
    private val message: MutableState<String>,
    private val membershipExpiry: MutableLongState,
    private val order: MutableState<JSONObject?>,
    private val method: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val catalog: MutableState<JSONObject?>,
    private val details: MutableState<Boolean>,
    private val confirmCancelOrder: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Surface(shape = RoundedCornerShape(20.dp), color = recorderSurface) {
            CheckoutSurfaceContent(annual, amount, currency, offer, plan, paid, closed, quote)
        }
        if (paid) {
            Text(
                message.value.ifBlank { stringResource(R.string.checkout_success) },
                color = recorderDarkGreen,
                fontWeight = FontWeight.Bold
            )
            quote.value?.let { MembershipChangeDetails(it) }
            // The expiry date shows only for a positive timestamp and when the quote action is not
            // "switch"; with no quote the safe call yields null, which differs from "switch", so
            // the date is shown.
            if (membershipExpiry.longValue > 0L && quote.value?.optString("action") != "switch") {
                Text(
                    stringResource(
                        R.string.membership_expiry,
                        DateFormat.getDateInstance()
                            .format(Date(membershipExpiry.longValue))
                    ),
                    color = recorderMuted
                )
            }
        } else if (closed) {
            Text(stringResource(R.string.checkout_previous_closed), color = recorderMuted)
        } else {
            Text(stringResource(R.string.checkout_methods), fontWeight = FontWeight.Bold)
            val methods = listOf(
                "wechat" to R.string.checkout_wechat,
                "alipay" to R.string.checkout_alipay,
                "paypal" to R.string.checkout_paypal,
                "unionpay" to R.string.checkout_unionpay
            )
            // A pending order locks the channel: the collapsed chip is shown even if
            // methodsExpanded is true, and that chip is disabled.
            val locked = order.value?.optString("status") == "PENDING"
            if (methodsExpanded.value && !locked) {
                // An unavailable PayPal entry is still listed but rendered disabled, because
                // enabled below also requires isAvailable.
                methods.filter {
                    // Hide unavailable methods; PayPal is always listed.
                    isAvailable(catalog, it.first) || it.first == "paypal"
                }.forEach { (id, label) ->
                    val enabled = isAvailable(catalog, id) && !busy.value && order.value?.let {
                        it.optString("status") != "PENDING" || it.optString("method", "wechat") == id
                    } != false
                    // Keyed on method, id and methodsExpanded so each card reuses one action
                    // object across recompositions instead of allocating a new click handler.
                    val selectMethod = remember(method, id, methodsExpanded) {
                        SelectMethodAction(id, method, methodsExpanded)
                    }
                    Card(
                        onClick = selectMethod,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                        colors = CardDefaults.cardColors(
                            containerColor = recorderSurface,
                            disabledContainerColor = recorderSurface
                        )
                    ) {
                        MethodCardContent(
                            id = id,
                            label = label,
                            onClick = selectMethod,
                            enabled = enabled,
                            method = method,
                            catalog = catalog
                        )
                    }
                }
            } else {
                // Null when method.value matches none of the four ids; MethodChipContent receives
                // that null as the label.
                val selected = methods.firstOrNull { it.first == method.value }?.second
                Card(
                    onClick = remember(methodsExpanded) { MethodsExpandedToggle(methodsExpanded) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && !locked,
                    colors = CardDefaults.cardColors(
                        containerColor = recorderSurface,
                        disabledContainerColor = recorderSurface
                    )
                ) {
                    MethodChipContent(selected, locked, method)
                }
                // Explains why the chip above is disabled while the order is pending.
                if (locked) Text(
                    stringResource(R.string.checkout_channel_locked),
                    color = recorderMuted
                )
            }
            if (message.value.isNotBlank()) Text(message.value, color = recorderDarkGreen)
            // Retry and cancel appear only for a pending order while no request is in flight;
            // retry additionally needs the currently selected method to be available in the
            // catalog.
            if (order.value?.optString("status") == "PENDING" && !busy.value) {
                Text(
                    stringResource(R.string.checkout_pending),
                    color = recorderMuted
                )
                RecorderTextButton(
                    onClick = submitPayment,
                    enabled = !busy.value && isAvailable(catalog, method.value),
                    content = { Text(stringResource(R.string.checkout_retry)) }
                )
                // Cancelling only raises confirmCancelOrder here and does not touch the order
                // directly.
                RecorderTextButton(
                    remember(confirmCancelOrder) { { confirmCancelOrder.value = true } },
                    role = RecorderActionRole.DANGER,
                ) {
                    Text(stringResource(R.string.checkout_cancel))
                }
            }
            // The currency note follows the selected method, so switching to PayPal swaps the text
            // immediately.
            Text(
                stringResource(
                    if (method.value == "paypal") R.string.paypal_currency else R.string.checkout_currency
                ), color = recorderMuted, fontSize = 12.sp
            )
            // Show a notice when the catalog marks PayPal as a sandbox account.
            if (method.value == "paypal") {
                // True only if some entry in the catalog's methods array has id "paypal" and
                // sandbox set; a missing catalog or array makes the chain null, and null == true
                // is false.
                val sandbox = catalog.value?.optJSONArray("methods")?.let {
                    (0 until it.length()).any { index ->
                        val m = it.getJSONObject(index)
                        m.optString("id") == "paypal" && m.optBoolean("sandbox")
                    }
                } == true
                if (sandbox && isAvailable(catalog, "paypal")) {
                    Text(
                        stringResource(R.string.paypal_sandbox),
                        color = recorderDarkGreen,
                    )
                }
            }
        }
        // This block sits outside the paid/closed/else branches, so the details toggle shows in
        // every state once an order exists.
        order.value?.let { placedOrder ->
            RecorderTextButton(
                onClick = remember { DetailsToggleAction(details) },
                content = { Text(stringResource(R.string.checkout_details)) }
            )
            // The order id comes from optString, so an order without an id shows the string with
            // an empty value.
            if (details.value) Text(
                stringResource(R.string.checkout_order, placedOrder.optString("id")),
                color = recorderMuted,
                fontSize = 12.sp
            )
        }
    }
}
