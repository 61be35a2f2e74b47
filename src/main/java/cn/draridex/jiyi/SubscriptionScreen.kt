/*
 * Shows the membership page: the signed-in account's plan, expiry and usage, a monthly or annual
 * switch, a carousel of paid plans and one action button that starts checkout or asks for login.
 * SubscriptionScreen holds all page state. A refresh counter keys the effect that loads the
 * subscription, the plan list, the prices and a first quote. A second effect fetches a new quote
 * when the chosen plan or period changes, and a quote is shown only while both match the
 * selection. Setting usageKind or checkout replaces the page with the usage history or checkout
 * screen. Leaving checkout bumps refresh so the data reloads.
 */
package cn.draridex.jiyi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * Built-in plans, used when nobody is logged in and as a fallback for checkout lookups. The fields
 * follow the same order as the server mapping below: name, monthly price, yearly price, minutes,
 * questions. Free is the only entry with a zero monthly price, so every filter on monthly > 0
 * drops it.
 */
val displayPlans = listOf(
    DisplayPlan("Free", 0, 0, 120, 20),
    DisplayPlan("Lite", 39, 299, 600, 100),
    DisplayPlan("Plus", 69, 499, 1000, 200),
    DisplayPlan("Pro", 99, 699, 1500, 300),
    DisplayPlan("Max", 198, 1398, 4000, 800)
)

/**
 * Returns each paid plan's monthly amount followed by its yearly amount, in list order. From the
 * table above that is 39, 299, 69, 499, 99, 699, 198, 1398. Free is skipped because its monthly
 * amount is 0.
 */
fun paidCnyAmounts(): List<Int> =
    displayPlans.filter { it.monthly > 0 }.flatMap { listOf(it.monthly, it.yearly) }

@Composable
fun SubscriptionEntry(onClick: () -> Unit) {
    // A fixed-label card that only forwards the tap. It reads no account or plan data.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = recorderSurface)
    ) {
        Text("Pro · 每月 240 分钟", Modifier.padding(14.dp))
    }
}

@Composable
fun SubscriptionScreen(
    onBack: () -> Unit,
    onLoginRequested: () -> Unit = {},
    onLoginRequired: () -> Unit = onLoginRequested
) {
    // When non-empty, this names the usage kind ("minutes" or "questions") whose history replaces
    // the page. It is saveable, so the history view survives recreation, and its back callback
    // clears it to return here.
    var usageKind by rememberSaveable { mutableStateOf("") }
    if (usageKind.isNotEmpty()) {
        UsageHistoryScreen({ usageKind = "" }, onLoginRequested, usageKind)
        return
    }

    val context = LocalContext.current
    // Holds the name of the plan being checked out, or null. Like annual, selectedName and
    // pageReady, it is saveable. The fetched data uses plain remember, so after recreation it
    // starts empty and the refresh effect reloads it.
    var checkout by rememberSaveable { mutableStateOf<String?>(null) }
    var annual by rememberSaveable { mutableStateOf(false) }
    var selectedName by rememberSaveable { mutableStateOf("") }
    var remotePlans by remember { mutableStateOf<List<DisplayPlan>>(emptyList()) }
    var prices by remember { mutableStateOf(PlanPrices.cny) }
    var currentPlan by remember { mutableStateOf("free") }
    var expiresAt by remember { mutableLongStateOf(0L) }
    var quota by remember { mutableStateOf<JSONObject?>(null) }
    var questionQuota by remember { mutableStateOf<JSONObject?>(null) }
    var error by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(true) }
    var refresh by remember { mutableIntStateOf(0) }
    var quote by remember { mutableStateOf<JSONObject?>(null) }
    var quoteLoading by remember { mutableStateOf(false) }
    var quoteError by remember { mutableStateOf("") }
    var scheduledChange by remember { mutableStateOf<JSONObject?>(null) }
    // Becomes true only after a load succeeds. Until then, a logged-in user sees the loading page
    // instead of the plan list. It is not saveable, so recreation shows the loading page again.
    var loadedAt by remember { mutableStateOf(false) }
    // Once true, later reloads keep the user's period and plan choice instead of resetting them
    // from the subscription.
    var pageReady by rememberSaveable { mutableStateOf(false) }
    var currentPeriod by remember { mutableStateOf("monthly") }
    // Read on every recomposition. It is not an effect key, so a login alone does not rerun the
    // loads; refresh has to change.
    val loggedIn = AccountSession.read(context) != null
    // Runs on first composition and again on each refresh++. A newer run cancels the older one.
    LaunchedEffect(refresh) {
        if (!loggedIn) {
            loading = false
            return@LaunchedEffect
        }
        loading = true
        try {
            val repository = AccountRepository(context)
            // loadMember is evaluated before loadPlans, and both results are paired.
            val (subscription, apiPlans) = coroutineScope {
                loadMember(repository) to loadPlans(repository)
            }
            val planName = subscription.optString("plan", "free")
            // Keep the user's own choice once the page has been set up; otherwise follow the subscription.
            val selectedAnnual = if (pageReady) {
                annual
            } else {
                subscription.optString("billingPeriod", "monthly") == "yearly"
            }
            // Server plan ids are capitalised to match the built-in names. For example, "pro"
            // becomes "Pro". A missing field makes getString or getInt throw, and the catch below
            // turns that into the unavailable message.
            val offers = (0 until apiPlans.length()).map { index ->
                val item = apiPlans.getJSONObject(index)
                DisplayPlan(
                    item.getString("id").replaceFirstChar { it.toString().uppercase(Locale.ROOT) },
                    item.getInt("monthly"), item.getInt("yearly"),
                    item.getInt("minutes"), item.getInt("questions")
                )
            }
            // The first load preselects the current paid plan. Later loads, and a free account,
            // use the user's selectedName.
            val preferredName = if (!pageReady && planName != "free") {
                planName.replaceFirstChar { it.toString().uppercase(Locale.ROOT) }
            } else {
                selectedName
            }
            // Falls back to the first paid offer. If the server returns no paid offer, first
            // throws and the load ends with the error message.
            val plan = offers.firstOrNull { it.name == preferredName } ?: offers.first { it.monthly > 0 }
            val (loadedPrices, loadedQuote) = coroutineScope {
                val loadedPrices = fetchPlanPrices(context, displayPlans)
                // No quote is requested while a change is already scheduled, because the action
                // button stays disabled in that case anyway.
                val loadedQuote: JSONObject? = if (subscription.optJSONObject("scheduledChange") != null) {
                    null
                } else {
                    repository.call(
                        "/payments/quote",
                        "POST",
                        JSONObject().put("plan", plan.name.lowercase(Locale.ROOT))
                            .put("period", if (selectedAnnual) "yearly" else "monthly")
                    ).getJSONObject("quote")
                }
                loadedPrices to loadedQuote
            }
            // All state is written only after every request has succeeded. A failed load therefore
            // leaves the previous data on screen and sets only error.
            currentPlan = planName
            expiresAt = subscription.optLong("expiresAt")
            quota = subscription.optJSONObject("quota")
            questionQuota = subscription.optJSONObject("questionQuota")
            scheduledChange = subscription.optJSONObject("scheduledChange")
            currentPeriod = subscription.optString("billingPeriod", "monthly")
            remotePlans = offers
            prices = loadedPrices
            annual = selectedAnnual
            selectedName = plan.name
            quote = loadedQuote
            pageReady = true
            loadedAt = true
            error = ""
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            error = context.getString(R.string.account_unavailable)
        } finally {
            // A cancelled run leaves loading alone, because the run that replaced it now owns that
            // flag.
            if (isActive) loading = false
        }
    }
    checkout?.let { name ->
        val plan = (remotePlans + displayPlans).firstOrNull { it.name == name }
        if (plan != null) {
            // Closing checkout clears it and reloads, so a completed payment shows up in the plan,
            // expiry and quota.
            CheckoutScreen(plan, annual) {
                checkout = null
                refresh++
            }
            return
        }
    }
    // Logged-out users see the built-in paid plans, and logged-in users see the server's paid
    // plans. activePlan falls back to the first of them and is null only if there are none.
    val paidPlans = (if (loggedIn) remotePlans else displayPlans).filter { it.monthly > 0 }
    val activePlan = paidPlans.firstOrNull { it.name == selectedName } ?: paidPlans.firstOrNull()
    // The subscription counts as active only when the plan is not free and the expiry is still in
    // the future. An expiresAt of 0 is never active.
    val activeSubscription = currentPlan != "free" && expiresAt > System.currentTimeMillis()
    val selectedPeriod = if (annual) "yearly" else "monthly"
    // A stored quote is used only while its plan and period equal the current selection. For
    // example, a quote for "pro" yearly is hidden once the user picks monthly, until a new quote
    // arrives.
    val activeQuote = quote?.takeIf {
        it.optString("plan") == activePlan?.name?.lowercase(Locale.ROOT) &&
            it.optString("period") == selectedPeriod
    }
    // Reruns when the plan, the period, the loading state or refresh changes. The status is
    // cleared first so an old error or spinner does not stick to a new selection.
    LaunchedEffect(activePlan?.name, annual, loading, refresh) {
        quoteLoading = false
        quoteError = ""
        // The fetch is skipped while the main load runs, because that load fetches its own quote.
        // It is also skipped for logged-out users, when no plan exists, or when a change is
        // scheduled.
        if (!loggedIn || loading || activePlan == null || scheduledChange != null) return@LaunchedEffect
        // A matching quote that has not expired yet is reused.
        if (activeQuote != null &&
            activeQuote.optLong("quoteExpiresAt", Long.MAX_VALUE) > System.currentTimeMillis()
        ) return@LaunchedEffect
        quoteLoading = true
        try {
            val repository = AccountRepository(context)
            val response = repository.call(
                "/payments/quote",
                "POST",
                JSONObject().put("plan", activePlan.name.lowercase(Locale.ROOT))
                    .put("period", if (annual) "yearly" else "monthly")
            )
            // Success writes quote. activeQuote is then recomputed on the next composition and
            // enables the button.
            quote = response.getJSONObject("quote")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            quoteError = context.getString(R.string.account_unavailable)
        } finally {
            if (isActive) quoteLoading = false
        }
    }

    // Registered before the early return, so back works on the loading page too.
    BackHandler(onBack = onBack)
    if (loggedIn && !loadedAt) {
        // The retry clears the shown error and bumps refresh, which restarts the main load.
        MembershipLoadingPage(stringResource(R.string.membership_title), error, onBack) { error = ""; refresh++ }
        return
    }

    RecorderDetailPage(
        title = stringResource(R.string.membership_title),
        onBack = onBack,
        backDescription = stringResource(R.string.membership_back),
        actions = {
            if (activePlan == null) return@RecorderDetailPage
            val actionName = activeQuote?.optString("action") ?: if (!activeSubscription) {
                "purchase"
            } else {
                // Counts as an upgrade only in the same period with more minutes than the current
                // plan; the current plan's minutes are found by lowercase name among the server
                // plans. With the built-in figures, a monthly Pro user picking monthly Max (4000 >
                // 1500) upgrades. Picking monthly Pro renews. Picking yearly Pro or monthly Lite
                // switches.
                val upgrade = selectedPeriod == currentPeriod &&
                    activePlan.minutes > (
                        remotePlans.firstOrNull { it.name.lowercase(Locale.ROOT) == currentPlan }?.minutes ?: 0
                        )
                when {
                    upgrade -> "upgrade"
                    selectedPeriod == currentPeriod &&
                        activePlan.name.lowercase(Locale.ROOT) == currentPlan -> "renew"
                    else -> "switch"
                }
            }
            val payable = activeQuote?.optInt("amount")?.let { membershipCny(it) }
                ?: if (loggedIn) "—" else planPriceText(prices, activePlan, annual)
            val actionLabel = when {
                // A scheduled change replaces every other label, and the button is disabled while
                // it exists.
                scheduledChange != null ->
                    stringResource(R.string.membership_scheduled_action)
                actionName == "upgrade" -> stringResource(
                    R.string.membership_upgrade_action,
                    activePlan.name,
                    payable
                )
                actionName == "switch" -> stringResource(
                    R.string.membership_switch_action,
                    activePlan.name,
                    payable
                )
                else -> stringResource(
                    if (activeSubscription) R.string.membership_renew
                    else R.string.membership_continue,
                    payable
                )
            }
            RecorderActionButton(
                text = actionLabel,
                enabled = !loading && !quoteLoading && error.isBlank() &&
                        quoteError.isBlank() && scheduledChange == null &&
                        (!loggedIn || activeQuote != null),
                onClick = {
                    if (!loggedIn) onLoginRequired() else checkout = activePlan.name
                }
            )
        }
    ) {
        Surface(shape = RoundedCornerShape(20.dp), color = recorderSurface) {
            if (!loggedIn) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.login_required), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(stringResource(R.string.login_free), color = recorderMuted)
                    RecorderActionButton(stringResource(R.string.login), onLoginRequested)
                }
            } else {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The stored plan id is shown capitalised, for example "free" becomes "Free".
                    Text(currentPlan.replaceFirstChar { it.uppercase() },
                        fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (expiresAt > 0) {
                            stringResource(
                                R.string.membership_period,
                                java.text.DateFormat.getDateInstance().format(Date(expiresAt))
                            )
                        } else {
                            stringResource(R.string.membership_no_expiry)
                        },
                        color = recorderMuted
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            stringResource(R.string.membership_usage),
                            modifier = Modifier.weight(1f),
                            color = recorderMuted
                        )
                        // Both pills open the usage history by setting usageKind, which takes over
                        // the screen on the next composition.
                        RecorderPill(
                            stringResource(R.string.usage_minutes_label),
                            false
                        ) { usageKind = "minutes" }
                        RecorderPill(
                            stringResource(R.string.usage_questions_label),
                            false
                        ) { usageKind = "questions" }
                    }
                    // This placeholder appears only while neither quota object has been loaded.
                    if (quota == null && questionQuota == null) {
                        Text(stringResource(R.string.membership_quota_loading),
                            color = recorderMuted)
                    }
                    // The fallback of 120 minutes equals the Free entry in displayPlans.
                    quota?.takeIf { it.declaresAllowance() }?.let { item ->
                        Text(
                            stringResource(
                                R.string.membership_minutes,
                                item.optDouble("usedMinutes", 0.0),
                                item.optDouble("allowanceMinutes", 120.0)
                            )
                        )
                    }
                    // This line is always shown. It falls back to 0 used out of 20, which matches
                    // Free's question count.
                    Text(
                        stringResource(
                            R.string.membership_questions,
                            questionQuota?.optInt("used") ?: 0,
                            questionQuota?.optInt("limit") ?: 20
                        )
                    )
                    // The extra note appears only when the question quota is marked temporary.
                    questionQuota?.takeIf { it.optBoolean("temporary") }?.let {
                        Text(stringResource(R.string.membership_questions_allowance),
                            color = recorderMuted, fontSize = 12.sp)
                    }
                }
            }
        }
        Text(stringResource(R.string.membership_choose), fontSize = 20.sp,
            fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(R.string.membership_duration),
                modifier = Modifier.weight(1f),
                color = recorderMuted,
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(recorderSurface)
                    .selectableGroup()
                    .padding(3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The two segments map false to monthly and true to annual. Picking one rekeys the
                // quote effect.
                listOf(
                    false to R.string.plan_monthly,
                    true to R.string.plan_annual
                ).forEach { (option, label) ->
                    val selected = annual == option
                    // The minimum size of 48dp by 48dp keeps each segment a usable touch target.
                    Box(
                        modifier = Modifier
                            .widthIn(min = 48.dp)
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(50))
                            .background(
                                if (selected) {
                                    MaterialTheme.colorScheme.primary
                                } else {
                                    recorderSurface
                                }
                            )
                            .selectable(
                                selected = selected,
                                enabled = !loading,
                                role = Role.Tab
                            ) { annual = option }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            stringResource(label),
                            color = if (selected) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                recorderMuted
                            },
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }
        }
        scheduledChange?.let { item ->
            Text(
                if (item.optString("status") == "REVIEW") {
                    stringResource(R.string.membership_payment_review)
                } else {
                    stringResource(
                        R.string.membership_scheduled,
                        item.optString("plan").replaceFirstChar { it.uppercase() },
                        java.text.DateFormat.getDateInstance().format(Date(item.optLong("startsAt")))
                    )
                },
                color = recorderDarkGreen
            )
        }
        // The current plan is passed only while the subscription is active, capitalised to match
        // the carousel names. Picking a card updates selectedName, which rekeys the quote effect.
        MembershipPlanCarousel(
            plans = paidPlans,
            selectedName = activePlan?.name,
            annual = annual,
            price = { planPriceText(prices, it, annual) },
            enabled = !loading,
            currentPlan = currentPlan.takeIf { activeSubscription }?.replaceFirstChar { it.toString().uppercase(Locale.ROOT) },
            onSelect = { selectedName = it }
        )
        // Only upgrade and switch quotes describe a move from one plan to another, so only they
        // show the source, target and effective date.
        activeQuote?.takeIf {
            it.optString("action") in listOf("upgrade", "switch")
        }?.let { item ->
            Text(
                stringResource(
                    R.string.membership_change_from,
                    item.optString("currentPlan").replaceFirstChar { it.uppercase() },
                    item.optString("plan").replaceFirstChar { it.uppercase() }
                ),
                color = recorderDarkGreen
            )
            Text(
                stringResource(
                    R.string.membership_effective_date,
                    java.text.DateFormat.getDateInstance()
                        .format(Date(item.optLong("startsAt")))
                ),
                color = recorderMuted,
                fontSize = 12.sp
            )
        }
        // The quote error and the load error are shown separately, and either one disables the
        // action button.
        if (quoteError.isNotBlank()) Text(quoteError, color = recorderMuted)
        if (error.isNotBlank()) Text(error, color = recorderMuted)
        Text(stringResource(R.string.plan_reset_note), color = recorderMuted, fontSize = 12.sp)
    }
}

/** The minutes line is shown only for a quota that states its minute allowance. */
private fun JSONObject.declaresAllowance(): Boolean = has("allowanceMinutes")

/**
 * A rounded chip that opens something; selected tints it green.
 */
@Composable
internal fun RecorderPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // The whole chip is the click target. The selected flag only changes its colours.
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(50),
        color = if (selected) recorderSoftGreen else MaterialTheme.colorScheme.surfaceVariant,
        contentColor = if (selected) recorderDarkGreen else recorderMuted,
    ) {
        // The minimum height of 48dp keeps the chip tall enough to tap.
        Text(
            text = text,
            modifier = Modifier.heightIn(min = 48.dp).padding(horizontal = 12.dp, vertical = 14.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
