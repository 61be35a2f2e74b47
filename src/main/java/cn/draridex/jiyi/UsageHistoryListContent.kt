/*
 * Renders the usage history list in one of two modes held in shared state. In "day" mode it reads
 * the "days" array from the JSON response and shows one tappable row per day. In any other mode it
 * draws the already loaded rows list as single events. The questions flag switches every row
 * between counts and durations, and dividers go only between rows.
 */
package cn.draridex.jiyi

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

private class UsageHistoryListContent(
    private val response: JSONObject,
    private val questions: Boolean,
    private val mode: MutableState<String>,
    private val day: MutableState<String>,
    private val page: MutableIntState,
    private val rows: MutableState<List<JSONObject>>,
    private val names: Map<String, String>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (mode.value == "day") {
                val rowsData = response.getJSONArray("days")
                for (index in 0 until rowsData.length()) {
                    val row = rowsData.getJSONObject(index)
                    val rowDay = row.getString("day")
                    UsageHistoryRow(
                        usageDate(rowDay),
                        if (questions) "" else stringResource(R.string.usage_count, row.optInt("count")),
                        if (questions) stringResource(R.string.usage_count, row.optInt("count")) else usageDuration(row.optDouble("seconds")),
                        onClick = UsageHistoryRowClick(row, day, mode, page)
                    )
                    // A divider follows every row but the last, so three days get dividers after
                    // index 0 and 1.
                    if (index < rowsData.length() - 1) RecorderSettingsDivider()
                }
            } else rows.value.forEachIndexed { index, item ->
                val isLive = item.optString("kind") == "live"
                // A non-question event without jobId makes getString throw; a jobId missing from
                // names gives an empty title.
                val rawTitle = if (questions) item.optString("title") else names[item.getString("jobId")].orEmpty()
                // Blank or whitespace-only titles fall back to a generic label, checked in order:
                // questions, then live kind, then audio.
                val title = rawTitle.ifBlank {
                    context.getString(if (questions) R.string.usage_questions else if (isLive) R.string.usage_live else R.string.usage_audio)
                }
                // Any bucket other than "member", including a missing one, is labelled free.
                val bucket = stringResource(if (item.optString("bucket") == "member") R.string.usage_member else R.string.usage_free)
                // recordedAt is taken as epoch milliseconds, so a missing value shows the epoch
                // itself.
                val subtitle = "${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(item.optLong("recordedAt")))} · $bucket"
                UsageHistoryRow(
                    title,
                    subtitle,
                    if (questions) stringResource(R.string.usage_count, 1)
                    else usageDuration(item.optDouble("seconds")),
                    if (isLive) stringResource(R.string.usage_live_multiplier) else ""
                )
                if (index < rows.value.lastIndex) RecorderSettingsDivider()
            }
        }
    }
}

/**
 * Opens the events of the tapped day from their first page.
 */
private class UsageHistoryRowClick(
    private val row: JSONObject,
    private val day: MutableState<String>,
    private val mode: MutableState<String>,
    private val page: MutableIntState
) : () -> Unit {
    override fun invoke() {
        day.value = row.getString("day")
        mode.value = "event"
        page.intValue = 1
    }
}
