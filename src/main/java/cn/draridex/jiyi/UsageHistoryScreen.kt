/*
 * Shows the account's usage history as a paged list, with a quota summary card at the top and one
 * row per day, or the single events of a day after that day is tapped. The view state (month,
 * mode, kind, day and page) survives recreation. A LaunchedEffect keyed on that state fetches one
 * page from the usage endpoint: page 1 replaces the rows and later pages append them, dropping
 * duplicates. An item at the end of the list bumps the page while the server reports more, so
 * scrolling down loads the next page. In event mode, job ids are shown as local recording titles,
 * which are loaded on the IO dispatcher.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import java.text.DateFormat
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Without a stored token nothing is fetched and the list holds only a login button wired to
 * onLoginRequested. The kind "questions" switches every figure from durations to counts.
 */
@Composable
fun UsageHistoryScreen(
    onBack: () -> Unit,
    onLoginRequested: () -> Unit = {},
    initialKind: String = "transcription"
) {
    val context = LocalContext.current
    // Built once per composition on the application context, so the Activity is not kept by the
    // repository.
    val repository = remember { AccountRepository(context.applicationContext) }
    // The token is read once, and each response is checked against a fresh read of the session.
    val token = remember { AccountSession.read(context)?.optString("token") }
    var month by rememberSaveable { mutableStateOf("") }
    var mode by rememberSaveable { mutableStateOf("day") }
    var kind by rememberSaveable { mutableStateOf(initialKind) }
    val questions = kind == "questions"
    var day by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableIntStateOf(1) }
    var refresh by remember { mutableIntStateOf(0) }
    // produceState keeps its value across key changes, so the isEmpty check loads the title map
    // once, when event mode is first entered, and reloads it only if it came back empty.
    val names by produceState(emptyMap<String, String>(), context, token != null && !questions && mode == "event") {
        if (token != null && !questions && mode == "event" && value.isEmpty()) {
            value = withContext(Dispatchers.IO) {
                loadJobNames(context.applicationContext)
            }
        }
    }
    // These are keyed on month, mode, day and kind, so changing any of them resets data, rows,
    // loading and failed in the same composition, before the fetch effect runs.
    var data by remember(month, mode, day, kind) { mutableStateOf<JSONObject?>(null) }
    var rows by remember(month, mode, day, kind) { mutableStateOf(emptyList<JSONObject>()) }
    var loading by remember(month, mode, day, kind) { mutableStateOf(token != null) }
    var failed by remember(month, mode, day, kind) { mutableStateOf(false) }
    var help by remember { mutableStateOf(false) }
    // The offset is taken once, at the current instant, in whole minutes; for example UTC+05:30
    // gives 330, which is sent to the server as offset.
    val offsetMinutes = remember {
        ZoneId.systemDefault().rules.getOffset(Instant.now()).totalSeconds / 60
    }
    val offset = remember { ZoneOffset.ofTotalSeconds(offsetMinutes * 60) }
    // ZoneOffset.id is "Z" for a zero offset, hence the explicit "UTC"; otherwise +05:30 gives the
    // label "UTC+05:30".
    val timezone = if (offsetMinutes == 0) "UTC" else "UTC${offset.id}"
    val zone = remember(offset) {
        // TimeZone.getTimeZone understands custom ids in the form "GMT+05:30" but not with a "UTC"
        // prefix, so the same offset is spelled with GMT here.
        TimeZone.getTimeZone(if (offsetMinutes == 0) "UTC" else "GMT${offset.id}")
    }

    // Leaving a single day's detail returns to the daily list before closing the screen.
    fun back() {
        if (day.isNotEmpty()) {
            day = ""
            mode = "day"
            page = 1
        } else {
            onBack()
        }
    }
    BackHandler { back() }
    // Page and refresh are keys as well, so loading the next page or retrying reruns the fetch.
    // Only page 1 clears the old data and rows.
    LaunchedEffect(month, mode, day, page, refresh, kind) {
        if (token == null) return@LaunchedEffect
        loading = true
        failed = false
        if (page == 1) {
            data = null
            rows = emptyList()
        }
        try {
            // The day parameter is added only after a day has been chosen.
            val json = repository.call(
                "/usage?month=$month&offset=$offsetMinutes&mode=$mode&page=$page&kind=$kind" +
                    if (day.isEmpty()) "" else "&day=$day",
                expectedToken = token
            )
            // The session may have changed while the request was running.
            if (AccountSession.read(context)?.optString("token") != token) {
                // This lands in the generic catch below and marks the load as failed.
                throw AccountException("SESSION_EXPIRED")
            }
            data = json
            val array = json.getJSONArray("rows")
            val incoming = (0 until array.length()).map { array.getJSONObject(it) }
            // Later pages are merged with distinctBy on jobId, keeping the first copy. The
            // LazyColumn keys its items by jobId, and duplicate keys would throw.
            rows = if (page == 1) incoming else (rows + incoming).distinctBy { it.getString("jobId") }
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            failed = true
            // A failed first page shows only the inline retry row. A failed later page also raises
            // feedback, with a network or a generic message chosen from the error text.
            if (page > 1) {
                val detail = error.localizedMessage ?: error.javaClass.simpleName
                val message = if (isNetworkFailure(detail)) R.string.ux_network_error else R.string.usage_load_failed
                RecorderFeedback.show(
                    RecorderFailure(
                        "usage",
                        detail,
                        context.getString(message)
                    )
                )
            }
        } finally {
            // The finally block also runs on cancellation, so loading is always cleared.
            loading = false
        }
    }
    val listState = rememberLazyListState()
    // Jumps to the top when the view changes, but not on page or refresh, so appending a page
    // keeps the scroll position.
    LaunchedEffect(token, month, mode, day, kind) {
        listState.scrollToItem(0)
    }
    RecorderDetailPage(
        title = stringResource(R.string.usage_title),
        onBack = { back() },
        scrollContent = false,
        contentPadding = 0.dp
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(18.dp)
        ) {
            if (token == null) {
                item {
                    RecorderTextButton(onLoginRequested) {
                        Text(stringResource(R.string.usage_login))
                    }
                }
                // Stops adding items, so a signed-out user sees only the login button.
                return@LazyColumn
            }
            val current = data
            if (current != null) {
                item {
                    UsageQuotaSummary(current, questions)
                }
            }
            item {
                RecorderTextButton({ help = true }) {
                    Text(stringResource(R.string.usage_help_title))
                }
            }
            itemsIndexed(rows, key = { _, row -> row.getString("jobId") }) { index, row ->
                val jobId = row.getString("jobId")
                val rowDay = row.optString("day")
                UsageHistoryGroupRow(index == 0, index == rows.lastIndex) {
                    UsageHistoryRow(
                        title = if (mode == "event") names[jobId] ?: jobId else usageDate(rowDay),
                        subtitle = if (mode == "event") {
                            // Event times use the same fixed offset that was sent to the server,
                            // so they line up with its day boundaries.
                            DateFormat.getTimeInstance(DateFormat.SHORT)
                                .apply { timeZone = zone }
                                .format(Date(row.optLong("createdAt")))
                        } else {
                            timezone
                        },
                        amount = if (questions) {
                            row.optInt("count").toString()
                        } else {
                            usageDuration(row.optDouble("seconds"))
                        },
                        onClick = if (mode == "event") null else {
                            {
                                day = rowDay
                                mode = "event"
                                page = 1
                            }
                        }
                    )
                }
            }
            if (failed) {
                item {
                    // Refresh is bumped as well, so the effect reruns even when page was already
                    // 1.
                    RecorderTextButton({ page = 1; refresh++ }) {
                        Text(stringResource(R.string.usage_load_failed))
                    }
                }
            }
            // The LazyColumn composes this item only when it scrolls into view. Its effect then
            // increments page once, which sets loading and hides the item until the response
            // arrives. For example, page 2 loads with hasMore true, the item appears, and page
            // becomes 3.
            if (!loading && current?.optBoolean("hasMore") == true) {
                item {
                    LaunchedEffect(Unit) { page++ }
                }
            }
        }
    }
    if (help) {
        RecorderAlertDialog(
            onDismissRequest = { help = false },
            confirmButton = {
                RecorderTextButton({ help = false }) {
                    Text(stringResource(R.string.understood))
                }
            },
            title = { Text(stringResource(R.string.usage_help_title)) },
            text = { Text(stringResource(R.string.usage_help_body)) }
        )
    }
}

@Composable
internal fun UsageQuotaSummary(data: JSONObject, questions: Boolean) {
    // getJSONObject throws if the object is missing. The individual fields use opt and default to
    // zero.
    val quota = data.getJSONObject(if (questions) "questionQuota" else "quota")
    Surface(shape = RoundedCornerShape(16.dp), color = RecorderSurface) {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                stringResource(if (questions) R.string.usage_questions else R.string.usage_quota_title),
                fontWeight = FontWeight.SemiBold
            )
            Text(
                if (questions) {
                    stringResource(
                        R.string.usage_question_remaining,
                        quota.optInt("remainingQuestions"),
                        quota.optInt("limitQuestions")
                    )
                } else {
                    stringResource(
                        R.string.quota_remaining,
                        quota.optInt("remainingMinutes"),
                        quota.optInt("limitMinutes")
                    )
                },
                style = MaterialTheme.typography.titleLarge
            )
            Text(
                if (questions) {
                    stringResource(R.string.usage_question_used, quota.optInt("usedQuestions"))
                } else {
                    stringResource(R.string.usage_quota_used, quota.optInt("usedMinutes"))
                },
                color = RecorderMuted
            )
            // A NaN or infinite used value counts as 0. Progress is used/limit clamped to 0..1,
            // and 0 when the limit is not positive; for example 45 used of 60 gives 0.75.
            val used = quota.optDouble(if (questions) "usedQuestions" else "usedMinutes", 0.0)
                .takeUnless { it.isInfinite() || it.isNaN() } ?: 0.0
            LinearProgressIndicator(
                progress = {
                    val limit = quota.optDouble(if (questions) "limitQuestions" else "limitMinutes", 0.0)
                    if (limit > 0.0) (used / limit).coerceIn(0.0, 1.0).toFloat() else 0f
                },
                modifier = Modifier.fillMaxWidth()
            )
            // The cycle start and end are shown in UTC, unlike the event times, which use the
            // device offset.
            val zone = remember { TimeZone.getTimeZone("UTC") }
            val formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).apply { timeZone = zone }
            val start = formatter.format(Date(quota.optLong("periodStart")))
            val end = formatter.format(Date(quota.optLong("periodEnd")))
            Text(
                stringResource(R.string.usage_cycle, start, end),
                color = RecorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
            val today = data.getJSONObject("today")
            Text(
                if (questions) {
                    stringResource(R.string.usage_question_today, today.optInt("count"))
                } else {
                    stringResource(
                        R.string.usage_today,
                        usageDuration(today.optDouble("seconds")),
                        today.optInt("count")
                    )
                }
            )
            // The reset line appears only for transcription usage with a positive resetSeconds.
            if (!questions && data.optDouble("resetSeconds", 0.0) > 0.0) {
                Text(
                    stringResource(R.string.usage_reset, usageDuration(data.optDouble("resetSeconds"))),
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Rounds the top corners of the first row and the bottom corners of the last, with dividers in
 * between, so consecutive rows read as one card. A lone row gets all four corners rounded and no
 * divider.
 */
@Composable
internal fun UsageHistoryGroupRow(first: Boolean, last: Boolean, content: @Composable () -> Unit) {
    Surface(
        shape = RoundedCornerShape(
            topStart = if (first) 16.dp else 0.dp,
            topEnd = if (first) 16.dp else 0.dp,
            bottomStart = if (last) 16.dp else 0.dp,
            bottomEnd = if (last) 16.dp else 0.dp
        ),
        color = RecorderSurface
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            content()
            if (!last) RecorderSettingsDivider()
        }
    }
}

@Composable
internal fun UsageHistoryRow(
    title: String,
    subtitle: String,
    amount: String,
    detail: String = "",
    onClick: (() -> Unit)? = null
) {
    // clickable comes before heightIn and padding, so the whole padded row responds to taps.
    val modifier = (if (onClick == null) Modifier else Modifier.clickable(onClick = onClick)).fillMaxWidth()
    Column(
        modifier.heightIn(min = 64.dp).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                title,
                Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            // The amount is capped at 150dp, and the title's weight takes the remaining width.
            Text(
                amount,
                modifier = Modifier.widthIn(max = 150.dp)
            )
        }
        if (subtitle.isNotEmpty()) {
            Text(
                subtitle,
                color = RecorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
        if (detail.isNotEmpty()) {
            Text(
                detail,
                color = RecorderMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * For example, 125.46 s becomes 1255 tenths, which gives 1255/600 = 2 minutes and 1255%600/10 =
 * 5.5 seconds. Rounding once means 59.96 s becomes 1 minute 0 seconds rather than 0 minutes 60
 * seconds. A negative value is formatted from its absolute value and wrapped in the credit string.
 */
@Composable
fun usageDuration(value: Double): String {
    val safe = value.takeUnless { it.isInfinite() || it.isNaN() } ?: 0.0
    // Tenths of a second, so that minutes and seconds come out of one rounded value.
    val total = (abs(safe) * 10).roundToLong()
    val formatted = NumberFormat.getNumberInstance().apply {
        maximumFractionDigits = 1
    }.format(total % 600 / 10.0)
    val duration = stringResource(R.string.usage_duration, total / 600, formatted)
    return if (safe < 0.0) stringResource(R.string.usage_credit, duration) else duration
}

/**
 * Expects an ISO-8601 local date. LocalDate.parse throws DateTimeParseException on any other text,
 * including an empty string.
 */
internal fun usageDate(value: String) =
    LocalDate.parse(value).format(
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    )
