/*
 * The checkout of one plan and period. It loads the catalog, the order of the saved request and a
 * quote, lets the payer pick a method, pays through pay, and checks a pending order when the payer
 * returns from WeChat or Alipay. The PayPal card screen answers through cardLauncher, whose order is
 * captured by CardLauncherCapture. The body is CheckoutColumnContent, the buttons are
 * CheckoutActionsContent; the cost details and a pending order at an old price open dialogs.
 */
package cn.draridex.jiyi

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Every piece of checkout state is a remembered MutableState created here and passed by reference
 * into loadCheckout, pay, checkOrder and the content composables. A write inside any of those
 * suspend steps therefore recomposes this screen directly. The holders live only as long as this
 * composition; the saved request in preferences is what carries an order across a new screen.
 */
@Composable
fun CheckoutScreen(plan: DisplayPlan, annual: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The repository is built on the application context rather than the activity context, so the
    // remembered instance does not keep the screen's activity alive.
    val repository = remember { AccountRepository(context.applicationContext) }
    val planId = plan.name.lowercase(Locale.ROOT)
    val period = if (annual) "yearly" else "monthly"
    // One saved request per account, plan and period.
    val preferences = remember { context.getSharedPreferences(AccountSession.scopedName(context, "checkout-requests"), Context.MODE_PRIVATE) }
    // For plan "pro" and annual this gives "pro-yearly". Monthly and yearly checkouts of one plan
    // therefore keep separate saved requests inside the account-scoped preferences.
    val requestKey = "$planId-$period"
    val busy = remember { mutableStateOf(false) }
    // Loading starts true so the first frame shows the loading state before the first loadCheckout
    // below runs. loadCheckout clears it when it finishes or fails.
    val loading = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    // Only the quote-renewal effect below sets quoting, so renewing a quote does not mark the
    // whole checkout as loading.
    val quoting = remember { mutableStateOf(false) }
    val quoteFailed = remember { mutableStateOf(false) }
    // loadCheckout uses an initial quote only while this is false. This screen passes null for
    // that quote, so every load without an order fetches a fresh one.
    val initialized = remember { mutableStateOf(false) }
    val catalog = remember { mutableStateOf<JSONObject?>(null) }
    val order = remember { mutableStateOf<JSONObject?>(null) }
    val quote = remember { mutableStateOf<JSONObject?>(null) }
    // This value fills the slot where loadCheckout and pay expect a MutableState<String?>.
    // loadCheckout reads it from the saved request, and pay creates and saves a new id when it is
    // null.
    val requestId = remember { CheckoutStateInit() }
    val message = remember { mutableStateOf("") }
    // This starts as "wechat" and is replaced after the first load.
    val method = remember { mutableStateOf("wechat") }
    val methodsExpanded = remember { MethodsExpandedState() }
    val details = remember { mutableStateOf(false) }
    // This stays 0 until a paid order is seen; then loadCheckout or checkOrder sets it from the
    // subscription's expiresAt.
    val membershipExpiry = remember { mutableLongStateOf(0L) }
    // In the shown steps refresh is only ever incremented, once each time an order is found PAID
    // after a payment or check.
    val refresh = remember { mutableIntStateOf(0) }
    // pay sets this to the pending order when the server answers AMOUNT_CHANGED. While it is
    // non-null the price-changed dialog is open, and showPaymentError writes errors to
    // conflictError instead of the page.
    val conflictOrder = remember { mutableStateOf<JSONObject?>(null) }
    val conflictError = remember { mutableStateOf("") }
    // A non-null value opens the cost details dialog for that quote; closing the dialog sets it
    // back to null.
    val costDetailsQuote = remember { mutableStateOf<JSONObject?>(null) }
    val confirmCancelOrder = remember { mutableStateOf(false) }
    // The card screen hands back the order it approved; only the server's capture makes it paid.
    val cardLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val id = result.data?.getStringExtra("orderId")
        // If the card screen returns a code other than RESULT_OK, or no order id, nothing is
        // captured and the order stays as last loaded.
        if (result.resultCode == Activity.RESULT_OK && id != null) {
            // The capture runs in the screen's coroutine scope, so leaving the screen cancels it.
            scope.launch {
                CardLauncherCapture(repository, id, busy, order, context, preferences, requestKey, message, membershipExpiry, refresh, conflictOrder, conflictError)()
            }
        }
    }
    // Keyed on Unit, this effect sets up once and cleans up only when the screen leaves
    // composition.
    DisposableEffect(Unit, effect = checkoutDisposeEffect)
    // This first load runs once and passes null for viewedOrderId, so the saved request's order is
    // loaded if there is one. Method selection waits for the load so it sees the catalog and
    // order. For example, with wechat marked unavailable and alipay available, the choice becomes
    // "alipay". With no catalog, as after a failed load, nothing is available and the method stays
    // as it was.
    LaunchedEffect(Unit) {
        loadCheckout(repository, null, planId, period, null, preferences, requestKey, loading, loadFailed, catalog, membershipExpiry, order, quote, requestId, initialized, quoteFailed, message, context)
        // A pending order keeps its own method; otherwise the first method the catalog offers is
        // picked.
        method.value = order.value?.takeIf { it.optString("status") == "PENDING" }?.optString("method", "wechat")
            ?: listOf("wechat", "alipay", "paypal", "unionpay").firstOrNull { isAvailable(catalog, it) }
            ?: method.value
    }
    // Coming back from the WeChat or Alipay app: a pending order is checked once more.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The observer is rebuilt when the lifecycle owner changes, because the effect is keyed on it.
    DisposableEffect(lifecycleOwner) {
        // The busy check stops a resume that arrives while another payment step runs from starting
        // a second check of the same order. A paid, closed or absent order is not checked.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !busy.value && order.value?.optString("status") == "PENDING") {
                scope.launch {
                    // busy blocks back navigation while the check runs, and finally clears it even
                    // if the check throws.
                    busy.value = true
                    try {
                        checkOrder(repository, context, preferences, requestKey, order, message, membershipExpiry)
                        if (order.value?.optString("status") == "PAID") refresh.intValue++
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so leaving the screen simply ends the check.
                        // Any other failure is shown on the page only and is not reported as a
                        // payment failure.
                        throw error
                    } catch (error: Exception) {
                        message.value = errorText(context, error)
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CheckoutOnDisposeResult(lifecycleOwner, observer)
    }
    // status is null when there is no order. paid and closed are recomputed on each recomposition
    // from the current order.
    val status = order.value?.optString("status")
    val paid = status == "PAID"
    val closed = status == "CLOSED"
    // A quote is renewed when it expires while no order fixes the price.
    LaunchedEffect(quote.value, status) {
        // A quote without quoteExpiresAt falls back to Long.MAX_VALUE, which means it never
        // expires. With no quote at all the effect ends here.
        val expiresAt = quote.value?.optLong("quoteExpiresAt", Long.MAX_VALUE) ?: return@LaunchedEffect
        // Any order status, whether PENDING, PAID or CLOSED, fixes the price, so only a bare quote
        // is renewed. A new quote or status restarts this effect and cancels a pending delay.
        if (status != null || expiresAt == Long.MAX_VALUE) return@LaunchedEffect
        // If expiry is 60,000 ms away the effect waits 60 s. An expiry already past gives a
        // negative wait, which is coerced to 0, so renewal starts at once. The renewed quote then
        // restarts the effect with its own expiry.
        delay((expiresAt - System.currentTimeMillis()).coerceAtLeast(0L))
        quoting.value = true
        try {
            quote.value = repository.call("/payments/quote", "POST", JSONObject().put("plan", planId).put("period", period)).getJSONObject("quote")
            // A successful renewal clears quoteFailed but leaves any earlier message in place.
            quoteFailed.value = false
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            quoteFailed.value = true
            message.value = errorText(context, error)
        } finally {
            quoting.value = false
        }
    }
    // Once an order exists, its amount and currency are shown instead of the quote's.
    val shown = order.value ?: quote.value
    // optInt would give 0 for a missing amount. The has check turns that case into null, so the
    // summary shows "—" instead of a zero price.
    val amount = shown?.optInt("amount")?.takeIf { shown.has("amount") }
    val currency = shown?.optString("currency", "CNY") ?: "CNY"
    // This is false with no quote, or when the quote belongs to another plan or period, such as a
    // monthly quote while the yearly checkout is open.
    val quoteMatches = quote.value?.let { it.optString("plan") == planId && it.optString("period") == period } ?: false
    // The catalog entry whose id equals planId. It is null without a catalog or a matching entry,
    // and then the summary falls back to the plan's own quotas.
    val offer = catalog.value?.optJSONArray("plans")?.let { plans ->
        (0 until plans.length()).map(plans::getJSONObject).firstOrNull { it.optString("id") == planId }
    }
    // The method is read at the moment of the press, so changing it afterwards does not affect the
    // payment already launched. The trailing Unit makes the lambda a () -> Unit.
    val submitPayment = {
        val chosen = method.value
        scope.launch {
            SubmitPaymentAction(chosen, preferences, requestKey, repository, planId, period, cardLauncher, context, busy, message, catalog, order, requestId, quote, membershipExpiry, refresh, null, null, loading, loadFailed, initialized, quoteFailed, conflictOrder, conflictError)()
        }
        Unit
    }
    // Back is ignored while a payment step runs.
    BackHandler { if (!busy.value) onBack() }
    // backEnabled matches the BackHandler above, so both the system back and the page's back are
    // off while busy.
    RecorderDetailPage(
        title = plan.name,
        onBack = onBack,
        backEnabled = !busy.value,
        bottomBar = {
            CheckoutActionsContent(
                paid, closed, onBack, quoteMatches, amount, currency, submitPayment, busy, loading, loadFailed, quoting,
                quoteFailed, order, quote, costDetailsQuote, scope, repository, context, preferences, requestKey, message,
                membershipExpiry, method, catalog,
            )
        },
    ) {
        // Content is called with the CheckoutColumnContent instance as receiver.
        with(CheckoutColumnContent(paid, closed, methodsExpanded, submitPayment, annual, amount, currency, offer, plan, quote, message, membershipExpiry, order, method, busy, catalog, details, confirmCancelOrder)) {
            Content()
        }
    }
    costDetailsQuote.value?.let { costs ->
        RecorderAlertDialog(
            onDismissRequest = { costDetailsQuote.value = null },
            confirmButton = {
                RecorderTextButton({ costDetailsQuote.value = null }) { Text(stringResource(R.string.close)) }
            },
            title = { Text(stringResource(R.string.membership_cost_details)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A quote without an amount shows as 0 here, because optInt falls back to 0.
                    Text(stringResource(R.string.checkout_amount_due) + " " + membershipMoney(costs.optInt("amount"), costs.optString("currency", "CNY")))
                    MembershipChangeDetails(costs)
                }
            },
        )
    }
    // Cancelling the pending order is confirmed first; the server alone closes it.
    order.value?.takeIf { confirmCancelOrder.value && it.optString("status") == "PENDING" }?.let { pending ->
        RecorderAlertDialog(
            onDismissRequest = DismissCancelConfirm(confirmCancelOrder),
            confirmButton = {
                RecorderTextButton(
                    CancelOrderAction(scope, confirmCancelOrder, repository, pending, preferences, requestKey, null, context, busy, order, message, membershipExpiry, planId, period, null, loading, loadFailed, catalog, quote, requestId, initialized, quoteFailed),
                    enabled = !busy.value,
                    role = RecorderActionRole.DANGER,
                ) { Text(stringResource(R.string.checkout_cancel)) }
            },
            dismissButton = {
                RecorderTextButton(DismissCancelConfirm(confirmCancelOrder)) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.checkout_cancel)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.checkout_order, pending.optString("id")), color = recorderMuted)
                    Text(membershipMoney(pending.optInt("amount"), pending.optString("currency", "CNY")))
                }
            },
        )
    }
    // A pending order opened at a price that no longer holds: cancel it and pay the new price, or
    // keep it.
    conflictOrder.value?.let { pending ->
        RecorderAlertDialog(
            onDismissRequest = { if (!busy.value) conflictOrder.value = null },
            confirmButton = {
                RecorderTextButton(
                    {
                        // The retry uses the method chosen at the moment of the press. Both
                        // buttons and dismissal are disabled while busy, so the dialog cannot be
                        // closed in the middle of a step.
                        scope.launch {
                            checkoutPaymentAction(
                                repository, pending, context, preferences, requestKey, busy, conflictError, conflictOrder, null, planId,
                                period, null, loading, loadFailed, catalog, membershipExpiry, order, quote, requestId, initialized,
                                quoteFailed, message, method.value, cardLauncher, refresh,
                            )()
                        }
                    },
                    enabled = !busy.value,
                ) { Text(stringResource(R.string.checkout_retry)) }
            },
            dismissButton = {
                RecorderTextButton({ conflictOrder.value = null }, enabled = !busy.value) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.checkout_price_changed)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.checkout_order, pending.optString("id")), color = recorderMuted)
                    Text(membershipMoney(pending.optInt("amount"), pending.optString("currency", "CNY")))
                    // While this dialog is open, a failed card capture reaches this line through
                    // showPaymentError.
                    if (conflictError.value.isNotBlank()) Text(conflictError.value, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
}

/**
 * The summary at the top of the checkout: plan, period, amount due, the annual saving against
 * monthly payment, the plan's quotas and, for a plan change, the quote's change details.
 */
@Composable
internal fun CheckoutSurfaceContent(
    annual: Boolean,
    amount: Int?,
    currency: String,
    offer: JSONObject?,
    plan: DisplayPlan,
    paid: Boolean,
    closed: Boolean,
    quote: MutableState<JSONObject?>,
) {
    // The quota lines prefer the catalog offer's values and fall back to the plan's own.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(plan.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(if (annual) R.string.plan_annual else R.string.plan_monthly), color = recorderMuted)
        Text(stringResource(R.string.checkout_amount_due), color = recorderMuted, fontSize = 12.sp)
        Text(amount?.let { membershipMoney(it, currency) } ?: "—", style = MaterialTheme.typography.headlineSmall)
        // With monthly 30 and yearly 300, the saving is 60 and membershipCny receives 6000. The
        // line appears only for annual checkouts with a positive saving; a yearly price at or
        // above twelve months shows nothing.
        val saving = plan.monthly * 12 - plan.yearly
        if (annual && saving > 0) Text(stringResource(R.string.membership_savings, membershipCny(saving * 100)), color = recorderDarkGreen)
        Text(stringResource(R.string.plan_minutes, offer?.optInt("minutes", plan.minutes) ?: plan.minutes), color = recorderMuted)
        Text(stringResource(R.string.plan_questions, offer?.optInt("questions", plan.questions) ?: plan.questions), color = recorderMuted)
        // The change details belong to an open checkout; a paid or closed order shows its own state.
        if (!paid && !closed) {
            // Only quotes whose action is "upgrade" or "switch" show change details here.
            quote.value?.takeIf { it.optString("action") in listOf("upgrade", "switch") }?.let { MembershipChangeDetails(it) }
        }
    }
}

/** One payment method in the expanded list; a method the catalog does not offer says so. */
@Composable
internal fun MethodCardContent(
    id: String,
    label: Int,
    onClick: () -> Unit,
    enabled: Boolean,
    method: MutableState<String>,
    catalog: MutableState<JSONObject?>,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The enabled flag comes from the caller, not from the catalog, so an unavailable method
        // can still be picked. pay checks availability again and reports the method as
        // unavailable.
        RadioButton(selected = method.value == id, onClick = onClick, enabled = enabled)
        Text(stringResource(label), Modifier.weight(1f))
        if (!isAvailable(catalog, id)) Text(stringResource(R.string.checkout_unavailable), color = recorderMuted, fontSize = 12.sp)
    }
}

/** The chosen method when the list is collapsed; the arrow offers the list unless it is locked. */
@Composable
internal fun MethodChipContent(selected: Int?, locked: Boolean, method: MutableState<String>) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without a label resource, the raw method id such as "wechat" is shown.
        Text(selected?.let { stringResource(it) } ?: method.value, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        if (!locked) Icon(Icons.Default.KeyboardArrowDown, contentDescription = stringResource(R.string.checkout_methods))
    }
}

/** Opens or closes the method list. */
internal class MethodsExpandedToggle(private val methodsExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Each call flips the state, so two calls leave the list as it was.
        methodsExpanded.value = !methodsExpanded.value
    }
}
