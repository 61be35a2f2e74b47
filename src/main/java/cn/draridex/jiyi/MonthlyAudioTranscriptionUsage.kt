/*
 * Loads one month's audio transcription usage page by page and shows it as a section with a
 * heading, a total, an error with retry, or a spinner. The suspend loader asks for pages from 1
 * onward, checks each page against the month, its page number and the first page's totals, and
 * adds up seconds from audio rows while skipping live rows. Any failed check throws. The
 * composable runs that loader in a LaunchedEffect keyed on month, token, zone offset and a refresh
 * counter, so changing any key resets the state and starts a new load.
 */
package cn.draridex.jiyi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Walks every page of the month's transcription usage, checking that pages agree on totals
// and that no job appears twice, and sums only the audio jobs.
internal suspend fun loadMonthlyAudioTranscriptionUsage(
    month: YearMonth,
    loadPage: suspend (Int) -> JSONObject
): AudioTranscriptionUsage {
    // The job ids collected here cover every page, so a job repeated on a later page also fails.
    // The set's size is compared with the total count, which includes both audio and live rows.
    val identities = mutableSetOf<String>()
    var expectedTotals: Pair<Int, Double>? = null
    var page = 1
    var count = 0
    var seconds = 0.0
    do {
        val response = loadPage(page)
        check(response.getString("month") == month.toString() && response.getInt("page") == page)
        val totals = response.getJSONObject("totals").let { it.getInt("count") to it.getDouble("seconds") }
        // The first page's totals become the reference. Any later page reporting a different count
        // or seconds throws IllegalStateException.
        check(expectedTotals == null || expectedTotals == totals)
        expectedTotals = totals
        val rows = response.getJSONArray("rows")
        repeat(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            check(identities.add(row.getString("jobId")))
            when (row.getString("kind")) {
                "audio" -> row.getDouble("seconds").also { rowSeconds ->
                    check(rowSeconds.isFinite() && rowSeconds >= 0.0)
                    count += 1
                    seconds += rowSeconds
                }
                "live" -> Unit
                else -> error("Unexpected transcription usage kind")
            }
        }
        val hasMore = response.getBoolean("hasMore")
        // While more pages are claimed, each page must add rows and stay below the total, so the
        // loop cannot run forever. On the last page the ids seen must match the total exactly. For
        // example, a total of 5 in pages of 3 and 2 gives 3 < 5, then 5 == 5.
        check(if (hasMore) rows.length() > 0 && identities.size < totals.first else identities.size == totals.first)
        page += 1
    } while (hasMore)
    return AudioTranscriptionUsage(count, seconds)
}

@Composable
internal fun MonthlyAudioTranscriptionUsage(month: YearMonth, zone: ZoneId) {
    val context = LocalContext.current
    // Without a stored token nothing is drawn, not even the divider.
    val token = AccountSession.read(context)?.getString("token") ?: return
    val repository = remember(context) { AccountRepository(context.applicationContext) }
    // This is the zone's current offset in minutes, so UTC+8 gives 480.
    val offset = remember(zone) { zone.rules.getOffset(Instant.now()).totalSeconds / 60 }
    var refreshVersion by remember(month, token, offset) { mutableIntStateOf(0) }
    // These states are also keyed on refreshVersion, so a retry clears both and brings back the
    // spinner.
    var usage by remember(month, token, offset, refreshVersion) { mutableStateOf<AudioTranscriptionUsage?>(null) }
    var failed by remember(month, token, offset, refreshVersion) { mutableStateOf(false) }
    LaunchedEffect(month, token, offset, refreshVersion) {
        try {
            val loaded = loadMonthlyAudioTranscriptionUsage(month) { page ->
                repository.call(
                    "/usage?month=$month&offset=$offset&mode=event&page=$page&kind=transcription",
                    expectedToken = token
                )
            }
            // Ignore the result if the account changed while loading.
            if (AccountSession.read(context)?.optString("token") == token) {
                // When the token has changed, usage stays null and failed stays false, so the
                // spinner remains.
                usage = loaded
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that a key change or leaving composition does not show
            // as a failure.
            throw error
        } catch (_: Exception) {
            // Every other exception, including the loader's failed checks, leads to the retry
            // state.
            failed = true
        }
    }
    HorizontalDivider(color = RecorderOutline)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            stringResource(R.string.usage_audio),
            color = RecorderInk,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() }
        )
        val loaded = usage
        // A loaded result takes precedence over a failure, and the spinner shows while neither is
        // set.
        when {
            loaded != null -> {
                Text(
                    stringResource(R.string.usage_range_total, usageDuration(loaded.seconds), loaded.count),
                    color = RecorderInk,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            failed -> {
                Text(
                    stringResource(R.string.usage_load_failed),
                    color = RecorderMuted,
                    style = MaterialTheme.typography.bodySmall
                )
                RecorderTextButton({ refreshVersion++ }) {
                    Text(stringResource(R.string.retry))
                }
            }
            else -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }
}
