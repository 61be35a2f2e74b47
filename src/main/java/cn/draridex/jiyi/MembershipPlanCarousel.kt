/*
 * Shows subscription plans as a row of tabs above a swipeable carousel of plan cards and reports
 * the chosen plan name back to the caller. The caller owns the selection: tabs and card taps move
 * the pager, and the page the pager settles on is reported through onSelect. A change to
 * selectedName from outside scrolls the pager to match. The pager's height is fixed to the tallest
 * card, so swiping never changes the layout height. Each card shows the price, billing period,
 * savings, quotas and a shared feature list, and can show a price skeleton while a quote loads.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import java.text.NumberFormat
import kotlin.math.absoluteValue
import kotlinx.coroutines.launch

@Composable
fun MembershipPlanCarousel(
    plans: List<DisplayPlan>,
    selectedName: String?,
    annual: Boolean,
    enabled: Boolean,
    currentPlan: String?,
    price: (DisplayPlan) -> String,
    upgradePrice: Boolean = false,
    quoteLoading: Boolean = false,
    onSelect: (String) -> Unit,
) {
    // An empty list renders nothing, so later code can index plans without checking for an empty
    // list.
    if (plans.isEmpty()) return
    // A null or unknown selectedName falls back to page 0. rememberPagerState reads this initial
    // page only on first composition, so later changes go through the effect below.
    val selectedIndex = plans.indexOfFirst { it.name == selectedName }.coerceAtLeast(0)
    val pagerState = rememberPagerState(initialPage = selectedIndex, pageCount = { plans.size })
    val scope = rememberCoroutineScope()
    // Restarts whenever the selection or the list changes. It jumps to the page without animation,
    // and it skips the scroll when the name is missing or that page is already settled, which
    // stops a selection that came from the pager from moving it again.
    LaunchedEffect(selectedName, plans) {
        val target = plans.indexOfFirst { it.name == selectedName }
        if (target >= 0 && target != pagerState.settledPage) pagerState.scrollToPage(target)
    }
    // snapshotFlow emits the current settled page when collection starts and again each time it
    // changes. A restart when enabled flips therefore reports the visible plan again. If
    // selectedName was null, this first emission reports plans[0].
    LaunchedEffect(pagerState, plans, enabled) {
        snapshotFlow { pagerState.settledPage }.collect { page ->
            if (enabled) plans.getOrNull(page)?.name?.let(onSelect)
        }
    }

    // Selects a plan already shown by the pager, otherwise scrolls the pager to it first.
    fun select(index: Int) {
        // While disabled, taps do nothing. The tab and card selectable modifiers are disabled as
        // well.
        if (enabled) {
            scope.launch {
                // If the page has already settled, the collector will not emit again, so the name
                // is reported here directly. Otherwise the animation ends in a settle, and the
                // collector reports the name then.
                if (pagerState.settledPage == index) onSelect(plans[index].name) else pagerState.animateScrollToPage(index)
            }
        }
    }

    // The tab row sits above the carousel with 14dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup()
                .background(recorderSurface, RoundedCornerShape(50))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The highlight follows selectedName rather than the pager page, so it only moves once
            // the caller has passed back the new selection.
            plans.forEachIndexed { index, plan ->
                val selected = selectedName == plan.name
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            if (selected) recorderSoftGreen else recorderSurface,
                            RoundedCornerShape(50),
                        )
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.Tab,
                            onClick = { select(index) },
                        )
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        planDisplayName(plan),
                        color = if (selected) recorderDarkGreen else recorderMuted,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }

        // The same inset is used both as pager content padding and as the width taken off when
        // measuring cards, so a measured card is exactly one page wide.
        val activeHorizontalPadding = 16.dp
        // Cards are measured first and the pager second, because the pager's height depends on the
        // cards. For example, a max width of 360px at density 2 takes 32px off each side, so cards
        // are measured at 296px.
        SubcomposeLayout(Modifier.fillMaxWidth()) { constraints ->
            val availableWidth = (constraints.maxWidth - activeHorizontalPadding.roundToPx() * 2).coerceAtLeast(0)
            val measurementConstraints = Constraints.fixedWidth(availableWidth)
            // Every card is measured so the pager gets the height of the tallest one.
            val height = subcompose("card-height") {
                // These copies are only measured and never placed. They use upgradePrice false and
                // no loading, so when annual is true their height includes the savings line.
                plans.forEach { hiddenPlan ->
                    MembershipPlanCard(
                        plan = hiddenPlan,
                        annual = annual,
                        price = price(hiddenPlan),
                        upgradePrice = false,
                        selected = false,
                        enabled = false,
                        current = currentPlan == hiddenPlan.name,
                        modifier = Modifier,
                        onClick = { },
                    )
                }
            }.maxOf { it.measure(measurementConstraints).height }

            // The pager takes the full incoming width and the tallest card height as fixed
            // constraints. single() works because this slot emits one root layout.
            val pagerPlaceable = subcompose("pager") {
                HorizontalPager(
                    state = pagerState,
                    userScrollEnabled = enabled,
                    pageSize = PageSize.Fill,
                    contentPadding = PaddingValues(horizontal = activeHorizontalPadding),
                    pageSpacing = 0.dp,
                    beyondViewportPageCount = 1,
                    modifier = Modifier.fillMaxWidth(),
                ) { page ->
                    val plan = plans[page]
                    MembershipPlanCard(
                        plan = plan,
                        annual = annual,
                        price = price(plan),
                        upgradePrice = upgradePrice,
                        selected = selectedName == plan.name,
                        enabled = enabled,
                        current = currentPlan == plan.name,
                        quoteLoading = quoteLoading,
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                // This is the page's distance from the current scroll position, in
                                // pages. For example, with currentPage 2, an offset fraction of
                                // 0.25 and page 3, the distance is |−1 + 0.25| = 0.75.
                                val pageOffset =
                                    ((pagerState.currentPage - page) + pagerState.currentPageOffsetFraction).absoluteValue
                                // Clamped so pages two or more away look the same as pages one
                                // away.
                                val coercedOffset = pageOffset.coerceIn(0f, 1f)
                                // With an offset of 0.75, the scale is lerp(0.92, 1, 0.25) = 0.94
                                // and alpha is lerp(0.72, 1, 0.25) = 0.79. A fully centred page
                                // gets 1 for both.
                                scaleX = lerp(0.92f, 1f, 1f - coercedOffset)
                                scaleY = scaleX
                                alpha = lerp(0.72f, 1f, 1f - coercedOffset)
                            },
                        onClick = { select(page) },
                    )
                }
            }.single().measure(Constraints.fixed(constraints.maxWidth, height))

            // This layout takes exactly the pager's size, so the parent column sees the full width
            // and the tallest card height.
            layout(pagerPlaceable.width, pagerPlaceable.height) { pagerPlaceable.place(0, 0) }
        }
    }
}

/**
 * Renders one plan as a selectable radio-role card. Its border width and colour show whether it is
 * selected.
 */
@Composable
private fun MembershipPlanCard(
    plan: DisplayPlan,
    annual: Boolean,
    price: String,
    upgradePrice: Boolean,
    selected: Boolean,
    enabled: Boolean,
    current: Boolean,
    modifier: Modifier,
    quoteLoading: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(24.dp)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick,
            ),
        shape = shape,
        color = recorderSurface,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                MembershipTierIcon(plan.name)
                Spacer(Modifier.width(12.dp))
                Text(
                    planDisplayName(plan),
                    modifier = Modifier.weight(1f),
                    color = recorderInk,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                // onClick is null, so the button is only a visual cue. Clicks are handled by the
                // Surface's selectable.
                RadioButton(selected = selected, onClick = null, enabled = enabled)
            }
            // Max and Pro share a description, and any other name falls through to the lite text.
            val description = when (plan.name) {
                "Max", "Pro" -> R.string.plan_pro_desc
                "Plus" -> R.string.plan_plus_desc
                else -> R.string.plan_lite_desc
            }
            Text(stringResource(description), color = recorderMuted, style = MaterialTheme.typography.bodyMedium)
            MembershipPrice(price = price, loading = quoteLoading)
            Text(
                stringResource(
                    when {
                        // upgradePrice takes precedence over annual, so an upgrade quote always
                        // reads as the amount due.
                        upgradePrice -> R.string.checkout_amount_due
                        annual -> R.string.plan_per_year
                        else -> R.string.plan_per_month
                    },
                ),
                color = recorderMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            if (current) {
                Text(stringResource(R.string.membership_current_badge), color = recorderDarkGreen, fontWeight = FontWeight.SemiBold)
            }
            // Savings compare the yearly price with twelve months of the monthly price. For
            // example, yearly 96 and monthly 10 give 1 − 96/120 = 0.2, which the percent formatter
            // shows as 20% in the device locale.
            if (annual && !upgradePrice) {
                val saving = 1.0 - (plan.yearly.toDouble() / (plan.monthly * 12)).toDouble()
                Text(
                    stringResource(
                        R.string.membership_savings,
                        NumberFormat.getPercentInstance().format(saving),
                    ),
                    color = recorderDarkGreen,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(recorderSoftGreen, RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(stringResource(R.string.plan_minutes, plan.minutes), color = recorderDarkGreen, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.plan_questions, plan.questions), color = recorderDarkGreen)
            }
            Text(stringResource(R.string.plan_shared_title), color = recorderInk, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            // Each line of the shared body becomes a dot row. An empty line, including one left by
            // a trailing newline, still gets its own dot.
            stringResource(R.string.plan_shared_body).lines().forEach { item ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val dotColor = recorderDarkGreen
                    Canvas(
                        modifier = Modifier
                            .size(18.dp)
                            .padding(top = 3.dp),
                    ) {
                        // The 3dp top padding shrinks the 18dp canvas to 18×15dp, so the dot's
                        // radius is 7.5dp and it sits lower, in line with the text.
                        drawCircle(color = dotColor, radius = size.minDimension / 2f)
                    }
                    Text(item, color = recorderMuted, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Only "Max" is replaced with a localized name; other plans show their name as it is.
 */
@Composable
private fun planDisplayName(plan: DisplayPlan): String =
    if (plan.name == "Max") stringResource(R.string.plan_max) else plan.name

@Composable
fun MembershipPrice(price: String, loading: Boolean) {
    // The price slot is reserved at 46sp converted through density and font scale, so switching
    // between skeleton and price does not change the card height.
    val textHeight = with(LocalDensity.current) { 46.sp.toDp() }
    Box(modifier = Modifier.heightIn(min = textHeight), contentAlignment = Alignment.CenterStart) {
        if (loading) {
            // The skeleton supplies a modifier that is appended after the size. The placeholder is
            // 0.68 of the reserved height; at density 1 and font scale 1 that is 46dp × 0.68 =
            // 31.28dp.
            LoadingSkeleton { modifier ->
                Spacer(
                    Modifier
                        .width(132.dp)
                        .height(textHeight * 0.68f)
                        .then(modifier),
                )
            }
        } else {
            Text(price, color = recorderInk, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        }
    }
}
