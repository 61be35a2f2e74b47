/*
 * Shows the user's history as a month calendar heatmap, with a year and month picker above it and
 * monthly statistics below it. Root records, minus those whose stopReason is "stopped", are
 * grouped by their heatmap date. The day counts drive both the cell colours and the set of years
 * offered. The chosen month is kept as saveable text and parsed back on every recomposition.
 * Leaving the screen happens through the header's back action or an upward pull, which goes
 * through the transition's nested-scroll connection when a transition is given and through a
 * pointer gesture otherwise.
 */
package cn.draridex.jiyi

import android.text.format.DateFormat
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.Year
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.WeekFields
import java.util.Locale
import kotlin.math.abs

@Composable
fun HistoryHeatmapScreen(
    records: List<HistoryRecord>,
    onBack: () -> Unit,
    onOpenDay: (LocalDate) -> Unit,
    transition: HistoryHeatmapTransitionState? = null
) {
    val configuration = LocalConfiguration.current
    val locale = configuration.locales[0]
    val zone = ZoneId.systemDefault()
    val currentMonth = YearMonth.now(zone)
    var selectedMonthText by rememberSaveable { mutableStateOf(currentMonth.toString()) }
    val selectedMonth = YearMonth.parse(selectedMonthText)
    // Records whose heatmapDate returns null are dropped. The grouping is recomputed only when the
    // record list or the zone changes.
    val recordsByDay = remember(records, zone) {
        buildMap<LocalDate, MutableList<HistoryRecord>> {
            overviewRootRecords(records).forEach { record ->
                record.heatmapDate(zone)?.let { date -> getOrPut(date) { mutableListOf() }.add(record) }
            }
        }
    }
    // Counts cover every day in the whole history, not just the selected month. So maxCount is the
    // busiest day anywhere, and cell shades are relative to that day. maxCount is 0 when there are
    // no records.
    val counts = remember(recordsByDay) { recordsByDay.mapValues { it.value.size } }
    val maxCount = remember(counts) { counts.values.maxOrNull() ?: 0 }
    // Walks the selected month day by day in calendar order, and mapNotNull skips empty days. A
    // month with records on three days yields three lists, so the list size is the number of
    // active days.
    val monthlyRecords = remember(selectedMonth, recordsByDay) {
        (1..selectedMonth.lengthOfMonth()).mapNotNull { day -> recordsByDay[selectedMonth.atDay(day)] }
    }
    val visibleRecords = remember(monthlyRecords) { monthlyRecords.flatten() }
    val scroll = rememberScrollState()
    // rememberUpdatedState lets the remembered lambdas below always call the latest callbacks
    // without being rebuilt when the caller passes new ones.
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnOpenDay by rememberUpdatedState(onOpenDay)
    // Navigation is ignored while the open transition has not been committed yet.
    val safeOnBack = remember(transition, currentOnBack) {
        { if (transition?.committedOpen != false) currentOnBack() }
    }
    val safeOnOpenDay = remember(transition, currentOnOpenDay) {
        { date: LocalDate -> if (transition?.committedOpen != false) currentOnOpenDay(date) }
    }
    // With a transition, pulling up is routed through its nested-scroll connection, which is
    // rebuilt whenever committedOpen changes and receives that flag. Without one, a raw pointer
    // gesture reads the scroll position instead.
    val swipeModifier: Modifier = if (transition != null) {
        val committedOpen = transition.committedOpen
        val connection = remember(transition, committedOpen) {
            transition.pullUpConnection(committedOpen) { currentOnBack() }
        }
        Modifier.nestedScroll(connection)
    } else {
        Modifier.swipeUpToHistory(scroll) { currentOnBack() }
    }
    // The status bar uses the same colour as the page background so the two read as one surface.
    RecorderStatusBar(color = RecorderPale)
    Column(Modifier.fillMaxSize().background(RecorderPale)) {
        RecorderPageHeader(
            title = stringResource(R.string.history_heatmap_title),
            onBack = safeOnBack,
            backContainerColor = RecorderSurface
        )
        // weight(1f) gives this box all the height left below the header. The swipe modifier sits
        // on this box so it sees drags over the whole scrolling area.
        Box(Modifier.weight(1f).fillMaxWidth().then(swipeModifier), Alignment.TopCenter) {
            // The 560 dp width cap keeps the calendar narrow on wide screens, and the parent's
            // TopCenter alignment centres it.
            Column(
                Modifier
                    .widthIn(max = 560.dp).fillMaxSize().verticalScroll(scroll)
                    .padding(16.dp),
                Arrangement.spacedBy(16.dp),
                Alignment.Start
            ) {
                // Picking a year or month rewrites the saved text, which recomposes the screen
                // with the new month.
                PeriodSelector(
                    selectedMonth = selectedMonth,
                    currentYear = currentMonth.year,
                    dates = counts.keys,
                    locale = locale,
                    onSelected = { selectedMonthText = it.toString() }
                )
                Calendar(
                    selectedMonth = selectedMonth,
                    counts = counts,
                    maxCount = maxCount,
                    locale = locale,
                    onOpenDay = safeOnOpenDay
                )
                // activeDays counts the days in the month that have at least one record.
                // maxDailyRecords is the largest of those daily totals, or 0 for an empty month.
                HistoryHeatmapStatistics(
                    month = selectedMonth,
                    zone = zone,
                    records = visibleRecords,
                    activeDays = monthlyRecords.size,
                    busiestDayCount = monthlyRecords.maxOfOrNull { it.size } ?: 0
                )
                // This bar is a decorative pull handle, and its semantics are cleared so screen
                // readers skip it.
                Box(
                    Modifier
                        .fillMaxWidth().padding(top = 4.dp, bottom = 8.dp)
                        .clearAndSetSemantics { }, Alignment.Center
                ) {
                    Box(
                        Modifier.size(36.dp, 4.dp).clip(CircleShape)
                            .background(RecorderOutline.copy(alpha = .85f))
                    )
                }
            }
        }
    }
}

@Composable
private fun PeriodSelector(
    selectedMonth: YearMonth,
    currentYear: Int,
    dates: Set<LocalDate>,
    locale: Locale,
    onSelected: (YearMonth) -> Unit
) {
    // Collects the years from Y+1 down to Y−3 around the current year Y, the years next to the
    // selected year, and every year that has records, with duplicates removed and newest first.
    // Including the selected year keeps it present in the options, which Dropdown needs.
    val years = remember(currentYear, dates, selectedMonth.year) {
        ((currentYear - 3..currentYear + 1) +
            (selectedMonth.year - 1..selectedMonth.year + 1) +
            dates.map(LocalDate::getYear)).distinct().sortedDescending()
    }
    // Uses the locale's best pattern for a bare year so the label follows local conventions, and
    // the locale's decimal style so native digits are used.
    val yearFormat = remember(locale) {
        DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(locale, "y"), locale)
            .withDecimalStyle(DecimalStyle.of(locale))
    }
    val yearOptions = remember(years, yearFormat) { years.map { it to yearFormat.format(Year.of(it)) } }
    // The standalone form gives the month name as it appears on its own in a list, rather than the
    // form used inside a full date.
    val monthOptions = remember(locale) {
        Month.values().map { it to it.getDisplayName(TextStyle.FULL_STANDALONE, locale) }
    }
    Row(
        Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.Top
    ) {
        Dropdown(
            value = selectedMonth.year,
            options = yearOptions,
            onSelected = { onSelected(selectedMonth.withYear(it)) },
            modifier = Modifier.weight(1f)
        )
        Dropdown(
            value = selectedMonth.month,
            options = monthOptions,
            onSelected = { onSelected(selectedMonth.withMonth(it.value)) },
            modifier = Modifier.weight(1.2f)
        )
    }
}

/**
 * A generic single-choice menu in which each option pairs a value with its label. The button shows
 * the label of the current value.
 */
@Composable
private fun <T> Dropdown(
    value: T,
    options: List<Pair<T, String>>,
    onSelected: (T) -> Unit,
    modifier: Modifier
) {
    // The open state is plain remember, so an open menu closes if the activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    // first throws when value is not among the options, so callers must always include the current
    // value.
    val label = options.first { it.first == value }.second
    Box(modifier, Alignment.TopStart) {
        RecorderButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            role = RecorderActionRole.SECONDARY
        ) {
            Text(label, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Icon(
                painterResource(R.drawable.ic_chevron_down),
                null,
                Modifier.size(20.dp),
            )
        }
        RecorderDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            Column(
                Modifier.widthIn(min = 120.dp, max = 280.dp).selectableGroup(),
                verticalArrangement = Arrangement.Top
            ) {
                options.forEach { (option, text) ->
                    val selected = option == value
                    Row(
                        Modifier
                            .fillMaxWidth().heightIn(min = 48.dp).selectable(
                                selected = selected,
                                onClick = { onSelected(option); expanded = false },
                                role = Role.RadioButton
                            ).padding(horizontal = 12.dp, vertical = 8.dp),
                        Arrangement.spacedBy(10.dp),
                        Alignment.CenterVertically
                    ) {
                        // onClick is null because the row's selectable handles the tap, which
                        // makes the whole row a single target and a single accessibility node.
                        RadioButton(selected = selected, onClick = null)
                        Text(
                            text,
                            color = RecorderInk,
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun Calendar(
    selectedMonth: YearMonth,
    counts: Map<LocalDate, Int>,
    maxCount: Int,
    locale: Locale,
    onOpenDay: (LocalDate) -> Unit
) {
    // The week starts on the locale's first day of the week, which also decides the header order
    // and the leading blanks.
    val firstDay = remember(locale) { WeekFields.of(locale).firstDayOfWeek }
    // floorMod keeps the result between 0 and 6. For example, if the week starts on Sunday (value
    // 7) and the month starts on a Wednesday (value 3), then (3 − 7) mod 7 = 3 blank cells.
    val leadingBlankCount =
        Math.floorMod(selectedMonth.atDay(1).dayOfWeek.value - firstDay.value, 7)
    val dayCount = selectedMonth.lengthOfMonth()
    // This is ceiling division. With 3 blanks and 31 days, (3 + 31 + 6) / 7 = 5 rows.
    val rowCount = (leadingBlankCount + dayCount + 6) / 7
    val numberFormat = remember(locale) {
        // Grouping is turned off so day numbers never gain separators.
        NumberFormat.getIntegerInstance(locale).apply { isGroupingUsed = false }
    }
    val dateFormat = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
            .withLocale(locale).withDecimalStyle(DecimalStyle.of(locale))
    }
    Column(Modifier, Arrangement.spacedBy(5.dp), Alignment.Start) {
        Row(
            Modifier.fillMaxWidth(), Arrangement.spacedBy(5.dp), Alignment.Top
        ) {
            repeat(7) { offset ->
                val day = firstDay.plus(offset.toLong())
                Text(
                    text = day.getDisplayName(TextStyle.NARROW_STANDALONE, locale),
                    style = MaterialTheme.typography.labelMedium,
                    color = RecorderMuted,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(1f)
                        .padding(bottom = 4.dp)
                        .clearAndSetSemantics {
                            contentDescription = day.getDisplayName(TextStyle.FULL, locale)
                        },
                )
            }
        }
        repeat(rowCount) { row ->
            Row(
                Modifier.fillMaxWidth(), Arrangement.spacedBy(5.dp), Alignment.Top
            ) {
                repeat(7) { column ->
                    val dayOfMonth = row * 7 + column - leadingBlankCount + 1
                    if (dayOfMonth in 1..dayCount) {
                        val date = selectedMonth.atDay(dayOfMonth)
                        val count = counts[date] ?: 0
                        // The spoken label combines the long localized date with a plural count
                        // string, so a screen reader hears the date and how many records it has.
                        val contentDescription = "${dateFormat.format(date)} · " +
                            stringResource(R.string.chapters_count, count)
                        HeatmapDayCell(
                            dayNumber = numberFormat.format(dayOfMonth),
                            contentDescription = contentDescription,
                            activityColor = heatmapDayColor(count, maxCount),
                            hasRecordings = count > 0,
                            modifier = Modifier.weight(1f),
                            onOpenDay = { onOpenDay(date) }
                        )
                    } else {
                        // The spacer keeps the 48 dp minimum cell height so padded rows line up
                        // with filled ones.
                        Spacer(Modifier.weight(1f).height(48.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun HeatmapDayCell(
    dayNumber: String,
    contentDescription: String,
    activityColor: Color,
    hasRecordings: Boolean,
    modifier: Modifier,
    onOpenDay: () -> Unit
) {
    // Only empty days get an outline, since their fill is the plain surface colour and would
    // otherwise blend into the page.
    Surface(
        modifier, RoundedCornerShape(10.dp), color = activityColor,
        border = if (hasRecordings) null else BorderStroke(
            1.dp,
            RecorderOutline
        )
    ) {
        Box(
            Modifier
                .fillMaxWidth().heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClick = onOpenDay)
                .clearAndSetSemantics { this.contentDescription = contentDescription },
            Alignment.Center
        ) {
            Text(
                text = dayNumber,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (activityColor.luminance() < .18f) Color.White else Color.Black,
            )
        }
    }
}

/**
 * Any non-zero count starts at 22% of the way toward the accent colour, so even a single record
 * stands out. For example, with maxCount 4, one record gives 0.22 + 0.78 × 1 / 4 = 0.415, and four
 * records reach 1.0. maxCount is the global maximum, so it is never below count and never zero
 * here.
 */
private fun heatmapDayColor(count: Int, maxCount: Int): Color =
    if (count == 0) RecorderSurface else lerp(
        RecorderSurface,
        RecorderAccent,
        .22f + (.78f * count / maxCount)
    )

private fun Modifier.swipeUpToHistory(scroll: ScrollState, onBack: () -> Unit): Modifier =
    pointerInput(scroll) {
        val threshold = 64.dp.toPx()
        awaitEachGesture {
            // requireUnconsumed = false lets the gesture see presses that child clickables, such
            // as day cells, have already consumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            // Only a drag that starts with the content scrolled to its end leaves the screen.
            val startedAtEnd = scroll.value >= scroll.maxValue
            val startPos = down.position
            var fired = false
            while (!fired) {
                val event = awaitPointerEvent()
                // The loop stops without firing if the pointer is lifted or its change disappears.
                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) break
                val delta = change.position - startPos
                // Fires when the finger has moved up at least 64 dp and more vertically than
                // horizontally. For example, 80 dp up and 20 dp sideways qualifies.
                if (startedAtEnd && -delta.y >= threshold && abs(delta.y) > abs(delta.x)) {
                    fired = true
                }
            }
            // onBack runs at most once per gesture, as soon as the threshold is crossed, without
            // waiting for release.
            if (fired) onBack()
        }
    }

/**
 * The calendar day a record belongs to: the day its audio started, or the day it was saved when
 * the start is unknown; null when neither time is known.
 */
internal fun HistoryRecord.heatmapDate(zone: ZoneId): LocalDate? =
    (startedAt.takeIf { it > 0L } ?: createdAt.takeIf { it > 0L })
        ?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
